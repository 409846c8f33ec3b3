/*
 * Checks what the app keeps in its local database, through the application's single database and
 * order manager. The first test holds two one-dish orders with saveOrderForGuaDan and reads them
 * back through OrderPackDao. It restores the plain one into the cart and deletes its stored copy,
 * while the one holding a coupon food refuses deletion. The second test stores two LocateInfo rows
 * before logging in, then reads the desk numbers the home screen's grid shows, in adapter order.
 */
package com.telvebex.fwyzl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.GridView;

import com.telvebex.core.domain.FoodInfo;
import com.telvebex.fwyzl.activity.HomeActivity;
import com.telvebex.fwyzl.model.GuaDan;
import com.telvebex.fwyzl.model.GuaDanOrder;
import com.telvebex.fwyzl.model.LocateInfo;
import com.telvebex.fwyzl.saas.R;
import com.tencent.wcdb.core.Database;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import dao.LocateInfoDao;
import model.TableInfo;
import order.OrderList;
import order.OrderPackDao;

/** What the device keeps for itself: held orders and the rooms and desks it leaves out. */
public class LocalStoreTest extends AppTestBase {

    /**
     * Builds a dish as the menu hands it over: the name is 菜 followed by the number, the price is
     * a string in SalePrice1, and the coupon flag is what later blocks deleting the held order.
     */
    private static FoodInfo food(String no, String price, double qty, boolean coupon) {
        FoodInfo food = new FoodInfo();
        food.FoodNo = no;
        food.FoodName = "菜" + no;
        food.SalePrice1 = price;
        food.SaleQty = qty;
        food.IsCouponFood = coupon;
        return food;
    }

    @Test
    public void heldOrderIsRestoredAndOneWithCouponFoodCannotBeDeleted() {
        Database db = FWYZLApplication.getInstance().getDatabase();
        OrderList order = FWYZLApplication.getInstance().getOrderManager();
        // The DAO works on the same database the order manager saves into, so it sees the rows
        // that saveOrderForGuaDan writes.
        OrderPackDao held = new OrderPackDao(db);

        // The dish is cloned as the preorder food, moved into the cart, and the cart is then held;
        // after holding, the cart reports no food.
        order.cloneAndSetPreOrderFood(food("1001", "32", 2, false));
        order.addPreOrderToOrderList();
        order.saveOrderForGuaDan(db);
        assertFalse(order.checkHasOrderFood());                        // the screen starts afresh

        order.cloneAndSetPreOrderFood(food("2001", "18", 1, true));
        order.addPreOrderToOrderList();
        order.saveOrderForGuaDan(db);

        // The asserts below rely on the rows coming back in holding order: index 0 is the 1001
        // order and index 1 is the coupon order.
        List<GuaDan> list = held.getAllList();
        assertEquals(2, list.size());
        GuaDanOrder first = held.parseGuaDan(list.get(0));
        assertTrue(first.canDelete());
        assertFalse(held.parseGuaDan(list.get(1)).canDelete());        // holds a coupon food

        // The held order is restored into the cart before its row is deleted, leaving only the
        // coupon order stored.
        order.restoreOrderFromGuaDan(first.getOrderList(), first.getTasteList());
        held.deleteOne(list.get(0));
        assertEquals("1001", order.getOrderByIndex(0).FoodNo);
        // Two portions at 32 give 64, shown with two decimals.
        assertEquals("64.00", order.computeOrderListTotalPriceDesc());
        assertEquals(1, held.getAllList().size());
    }

    /**
     * Name copies No and Status is fixed at 1; callers pass type 4 with room 02 and type 3 with
     * desk A01.
     */
    private static LocateInfo locate(int type, String no) {
        LocateInfo info = new LocateInfo();
        info.Type = type;
        info.No = no;
        info.Name = no;
        info.Status = 1;
        return info;
    }

    @Test
    public void locatedRoomsAndDesksAreLeftOffTheFloor() {
        // The rows are written before login so the home screen finds them when it first fills its
        // grid.
        new LocateInfoDao(FWYZLApplication.getInstance().getDatabase())
                .addList(Arrays.asList(locate(4, "02"), locate(3, "A01")));
        Intent next = login();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, next).setup().get();
        GridView grid = home.findViewById(R.id.gridTable);
        // The grid may fill after setup returns, so the test waits for a non-empty adapter before
        // reading it.
        waitFor(() -> grid.getAdapter().getCount() > 0);

        List<String> desks = new ArrayList<>();
        // Desk numbers are collected in adapter order, so the assert checks their order as well as
        // which desks are present.
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            desks.add(((TableInfo) grid.getAdapter().getItem(i)).deskNo);
        }
        // A01 is left out, and so are B01 and B02 with their room 02
        assertEquals(Arrays.asList("A02", "A03", "A04", "C01", "C02"), desks);
    }
}
