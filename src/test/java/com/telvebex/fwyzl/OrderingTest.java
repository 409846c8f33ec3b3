/*
 * Drives the waiter's ordering flows end to end under Robolectric, from logging in and picking a
 * table (or the quick-service home) through the menu, detail, cart and order-list screens to the
 * sale lines and quick bills recorded in `server`'s data. No screen starts another on its own
 * here: after a click starts a screen, `open` takes that started intent, checks its class and
 * builds the activity from it. `returnTo` and `confirm` then hand the child's result back to its
 * parent, so each step depends on the click before it. Assertions read on-screen text, toasts and
 * dialogs, `server`'s desks, quick bills and coupon state, and the local printer's output.
 */
package com.telvebex.fwyzl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.telvebex.core.domain.FoodInfo;
import com.telvebex.fwyzl.activity.GuaDanActivity;
import com.telvebex.fwyzl.activity.HomeActivity;
import com.telvebex.fwyzl.activity.MenuActivity;
import com.telvebex.fwyzl.activity.MenuDetailActivity;
import com.telvebex.fwyzl.activity.MenuKuaiCanActivity;
import com.telvebex.fwyzl.activity.MenuSearchActivity;
import com.telvebex.fwyzl.activity.MenuSimpleActivity;
import com.telvebex.fwyzl.activity.OrderDetailActivity;
import com.telvebex.fwyzl.activity.OrderListActivity;
import com.telvebex.fwyzl.activity.TableBillKCActivity;
import com.telvebex.fwyzl.activity.pay.CashierDeskActivity;
import com.telvebex.fwyzl.activity.share.CaptureActivity;
import com.telvebex.fwyzl.activity.share.ConfirmBoxActivity;
import com.telvebex.fwyzl.activity.share.PopCouponSourceListActivity;
import com.telvebex.fwyzl.activity.share.PopEditSaleQtyActivity;
import com.telvebex.fwyzl.activity.share.PopEditorActivity;
import com.telvebex.fwyzl.activity.share.PopNumbericEditorActivity;
import com.telvebex.fwyzl.activity.share.SuitChangeActivity;
import com.telvebex.fwyzl.activity.share.TasteAddActivity;
import com.telvebex.fwyzl.activity.woyouxinxi.WoyouxinxiPrintActivity;
import com.telvebex.fwyzl.config.AppConfig;
import com.telvebex.fwyzl.event.CaptureEvent;
import com.telvebex.fwyzl.saas.R;
import com.telvebex.fwyzl.view.widget.CusClearEditText;
import com.telvebex.fwyzl.view.widget.CusFormEditText;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import model.TableInfo;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;
import se.emilsjolander.stickylistheaders.WrapperView;
import standin.CloudState;
import standin.ShopData;

/**
 * Ordering, as a waiter does it: from the floor (or the quick-service home) through the menus and
 * the order list to the order sent to the shop server.
 */
public class OrderingTest extends AppTestBase {

    // ---- the jobs ----

    @Test
    public void orderFromCategoryMenuAndSendToTable() {
        // Opens table A02's category menu; `openTableMenu` only returns once the food list has
        // rows.
        MenuActivity menu = openTableMenu();
        RecyclerView cates = menu.findViewById(R.id.leftListView);
        RecyclerView foods = menu.findViewById(R.id.rightListView);
        TextView count = menu.findViewById(R.id.tvOrderNumber);
        // Row 1 of the category list switches the food list to that category, so the food rows
        // below belong to it.
        row(cates, 1).itemView.performClick();                       // 凉菜
        row(foods, 1).itemView.findViewById(R.id.btnAdd).performClick(); // 夫妻肺片
        // The count view is updated after the add is processed, so the test waits for "1" instead
        // of reading it straight away.
        waitFor(() -> "1".equals(count.getText().toString()));
        count.performClick();                                         // the cart panel opens
        // Clearing asks for confirmation; `confirm` answers the box with OK, and the count reads
        // "0" right after without a wait.
        menu.findViewById(R.id.tvClearOrderList).performClick();
        confirm(menu);
        assertEquals("0", count.getText().toString());
        // Tapping the cart bar toggles the panel shut, so the later food-row clicks act on the
        // menu list again.
        menu.findViewById(R.id.bottomShoppingcart).performClick();   // and closes

        // The food list still shows the category picked above, so row 0 is another food of that
        // same category.
        row(foods, 0).itemView.findViewById(R.id.btnAdd).performClick(); // 拍黄瓜
        waitFor(() -> "1".equals(count.getText().toString()));
        count.performClick();
        RecyclerView cart = menu.findViewById(R.id.shoppingcartListView);
        // The cart holds one line; two taps on + and one on − leave its quantity at 1 + 2 − 1 = 2,
        // which the count shows.
        assertEquals(1, cart.getAdapter().getItemCount());
        row(cart, 0).itemView.findViewById(R.id.btnAdd).performClick();
        row(cart, 0).itemView.findViewById(R.id.btnAdd).performClick();
        row(cart, 0).itemView.findViewById(R.id.btnRemove).performClick();
        assertEquals("2", count.getText().toString());
        menu.findViewById(R.id.bottomShoppingcart).performClick();

        // a Sunmi device with its own printer prints the order pack
        AppConfig config = FWYZLApplication.getAppConfig();
        // These settings are changed before the order is sent, so the send path picks them up and
        // goes through `WoyouxinxiPrintActivity`.
        config.DeviceType = 3;
        config.PrintMode = 0;
        config.OrderPackPrint = "C";
        menu.findViewById(R.id.tvNavToOrderList).performClick();
        OrderListActivity list = open(menu, OrderListActivity.class);
        assertEquals("A02 大厅2号", text(list, R.id.tvTableNo));
        // The size before sending is the index where the new sale lines start on A02's bill.
        int before = server.getData().desks.get("A02").bill.lines.size();
        list.findViewById(R.id.tvSendOrder).performClick();
        confirm(list);
        WoyouxinxiPrintActivity print = open(list, WoyouxinxiPrintActivity.class);
        // The print screen finishes itself once printing is done; `returnTo` then passes its
        // result back, and only after that does the list move on to `HomeActivity`.
        waitFor(print::isFinishing);
        returnTo(list, print);
        assertEquals(HomeActivity.class.getName(), nextScreen(list));
        assertTrue(ShadowToast.showedToast("下单成功"));

        List<ShopData.Line> lines = server.getData().desks.get("A02").bill.lines;
        // One new line holding 2 of 拍黄瓜 shows that the cart's quantity, not one line per tap,
        // reaches the server.
        assertEquals(before + 1, lines.size());
        assertEquals("拍黄瓜", lines.get(before).pluName);
        assertEquals(2.0, lines.get(before).qty, 0.001);
        // The printer's lines are joined with newlines so one `contains` check covers the whole
        // printed pack.
        assertTrue(String.join("\n", printer.LocalPrinterService.printed.lines()).contains("拍黄瓜"));
    }

    @Test
    public void quickMenuTypeAheadAddsTheOneMatch() {
        // Opens the quick menu from the floor through the `HomeActivity` overload of `open`.
        MenuSimpleActivity menu = open(floorWithTable("A02"), R.id.btnTableQucikMenu, MenuSimpleActivity.class);
        StickyListHeadersListView foods = menu.findViewById(R.id.listViewMenu);
        // The sticky list gets its adapter only after the menu loads, hence the null check before
        // counting.
        waitFor(() -> foods.getAdapter() != null && foods.getAdapter().getCount() > 0);
        EditText query = menu.findViewById(R.id.edtSch);
        // Filtering follows the text at once: the spell-name query "phg" leaves exactly one food.
        query.setText("phg");                                        // by spell name
        assertEquals(1, foods.getAdapter().getCount());
        // `setText` replaces the whole text, so a trailing newline on the same query acts as Enter
        // and adds the single match.
        query.setText("phg\n");                                      // Enter adds the one match
        waitFor(() -> "1".equals(text(menu, R.id.tvOrderNumber)));
        menu.findViewById(R.id.tvConfirmOrderList).performClick();
        OrderListActivity list = open(menu, OrderListActivity.class);
        // One 拍黄瓜 at 12 gives the total "12.00".
        assertEquals("12.00", text(list, R.id.tvTotalPrice));
    }

    @Test
    public void quickMenuEnterWithoutMatchSaysSo() {
        MenuSimpleActivity menu = open(floorWithTable("A02"), R.id.btnTableQucikMenu, MenuSimpleActivity.class);
        StickyListHeadersListView foods = menu.findViewById(R.id.listViewMenu);
        waitFor(() -> foods.getAdapter() != null && foods.getAdapter().getCount() > 0);
        ((EditText) menu.findViewById(R.id.edtSch)).setText("披萨\n");
        assertEquals(menu.getString(R.string.sch_empty_short), latestToast());
        assertEquals(View.VISIBLE, menu.findViewById(R.id.tvSchEmptyHint).getVisibility());
        assertEquals("0", text(menu, R.id.tvOrderNumber));
    }

    @Test
    public void quickMenuShowsEachCategoryUnderItsOwnHeader() {
        MenuSimpleActivity menu = open(floorWithTable("A02"), R.id.btnTableQucikMenu, MenuSimpleActivity.class);
        StickyListHeadersListView foods = menu.findViewById(R.id.listViewMenu);
        waitFor(() -> foods.getAdapter() != null && foods.getAdapter().getCount() > 0);
        // Scans the items for food 4001; the loop has no upper bound, so it relies on that food
        // being in the list.
        int cola = 0;
        while (!"4001".equals(((FoodInfo) foods.getAdapter().getItem(cola)).FoodNo))
            cola++;
        // 主食 just above holds three foods, as 饮品 does
        ListView rows = foods.getWrappedList();
        WrapperView row = (WrapperView) rows.getAdapter().getView(cola, null, rows);
        // A header on 4001's row means it is the first food of its category, and the header's
        // title names that category.
        assertTrue(row.hasHeader());
        assertEquals("饮品", ((TextView) row.getHeader().findViewById(R.id.tvTitle)).getText().toString());
    }

    @Test
    public void searchAllFoodsFromTheMenu() {
        MenuActivity menu = openTableMenu();
        menu.findViewById(R.id.tvSearch).performClick();
        MenuSearchActivity search = open(menu, MenuSearchActivity.class);
        RecyclerView found = search.findViewById(R.id.searchListView);
        EditText query = search.findViewById(R.id.edtSch);
        // typed until the menu has loaded
        waitFor(() -> {
            query.setText("啤酒");
            return found.getAdapter().getItemCount() == 1;
        });
        row(found, 0).itemView.findViewById(R.id.btnAdd).performClick();
        waitFor(() -> "1".equals(text(search, R.id.tvOrderNumber)));
        search.findViewById(R.id.tvConfirmOrderList).performClick();
        OrderListActivity list = open(search, OrderListActivity.class);
        // One 啤酒 at 10 gives "10.00".
        assertEquals("10.00", text(list, R.id.tvTotalPrice));
    }

    @Test
    public void configureSetMealBeforeAdding() {
        MenuActivity menu = openTableMenu();
        // Category 0, food 7 is the set meal; `openDetail` returns once the detail screen has
        // loaded.
        MenuDetailActivity detail = openDetail(menu, 0, 7);          // 双人套餐
        RecyclerView rows = detail.findViewById(R.id.listViewSuit);
        // Rows 4 and 5 are the two drinks of the pick-one group; checking both leaves the later
        // one as the pick, as the sent lines show.
        row(rows, 4).itemView.findViewById(R.id.imgCheck).performClick(); // 可乐
        row(rows, 5).itemView.findViewById(R.id.imgCheck).performClick(); // 鲜榨橙汁 +5
        row(rows, 2).itemView.findViewById(R.id.btnChange).performClick(); // 米饭 → 扬州炒饭 +8
        SuitChangeActivity change = open(detail, SuitChangeActivity.class);
        ((ListView) change.findViewById(R.id.changeList)).performItemClick(null, 0, 0);
        returnTo(detail, change);
        detail.findViewById(R.id.btnAddMoreTaste).performClick();
        TasteAddActivity taste = open(detail, TasteAddActivity.class);
        ((CusFormEditText) taste.findViewById(R.id.edtTasteName)).editor().setText("少放葱");
        taste.findViewById(R.id.btnSave).performClick();
        returnTo(detail, taste);
        // + on the detail screen raises the quantity to 2 before confirming, which is the 2.0
        // checked on the sent line.
        detail.findViewById(R.id.btnAdd).performClick();
        detail.findViewById(R.id.btnConfirm).performClick();
        returnTo(menu, detail);

        // `sendFrom` returns only the lines this send added to A02, so index 0 is the set meal
        // itself.
        List<ShopData.Line> lines = sendFrom(menu, R.id.tvNavToOrderList, "A02");
        assertEquals("双人套餐", lines.get(0).pluName);
        assertEquals(2.0, lines.get(0).qty, 0.001);
        assertTrue(lines.get(0).tasteManual.contains("少放葱"));
        // The component lines follow the main line in meal order: the untouched first dish, the
        // replacement for 米饭, then the drinks.
        List<String> parts = new ArrayList<>();
        for (ShopData.Line l : lines.subList(1, lines.size())) parts.add(l.pluName);
        assertEquals(List.of("鱼香肉丝", "扬州炒饭", "可乐", "鲜榨橙汁"), parts);
    }

    @Test
    public void chooseSizeBeforeAdding() {
        MenuActivity menu = openTableMenu();
        // Category 0, food 2 has two sizes; `tv2` on row 1 picks the second, 68, so the total is
        // "68.00".
        MenuDetailActivity detail = openDetail(menu, 0, 2);          // 水煮鱼: 小份 48 / 大份 68
        RecyclerView rows = detail.findViewById(R.id.listViewSuit);
        row(rows, 1).itemView.findViewById(R.id.tv2).performClick();
        detail.findViewById(R.id.btnConfirm).performClick();
        returnTo(menu, detail);
        menu.findViewById(R.id.tvNavToOrderList).performClick();
        OrderListActivity list = open(menu, OrderListActivity.class);
        assertEquals("68.00", text(list, R.id.tvTotalPrice));
    }

    @Test
    public void detailRefusesMissingRequiredTaste() {
        MenuDetailActivity detail = openDetail(openTableMenu(), 0, 0); // 宫保鸡丁, 辣度 required
        detail.findViewById(R.id.btnConfirm).performClick();
        // Only the start of the toast is checked; the rest of its text is left unchecked.
        assertTrue(latestToast().startsWith(detail.getString(R.string.taste_must_choose)));
        // A refused confirm leaves the detail screen open.
        assertFalse(detail.isFinishing());
    }

    @Test
    public void detailRefusesUnmetSetMealRule() {
        MenuDetailActivity detail = openDetail(openTableMenu(), 0, 7);
        detail.findViewById(R.id.btnConfirm).performClick();
        // The toast puts the unmet rule's name in quotes, followed by the not-satisfied string.
        assertEquals("“饮品二选一”" + detail.getString(R.string.group_suit_rules_not_satisfied), latestToast());
        assertFalse(detail.isFinishing());
    }

    @Test
    public void soldOutFoodAsksBeforeAdding() {
        MenuActivity menu = openTableMenu();
        RecyclerView foods = menu.findViewById(R.id.rightListView);
        // + on the sold-out food first shows an `AlertDialog` with the sellout tip; nothing is
        // added until the positive button is pressed.
        row(foods, 5).itemView.findViewById(R.id.btnAdd).performClick(); // 干煸四季豆, sold out
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog box = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(menu.getString(R.string.food_sellout_tip),
                ((TextView) box.findViewById(android.R.id.message)).getText().toString());
        assertEquals("0", text(menu, R.id.tvOrderNumber));
        box.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> "1".equals(text(menu, R.id.tvOrderNumber)));
    }

    @Test
    public void editLineQuantityInOrderList() {
        MenuActivity menu = openTableMenu();
        RecyclerView foods = menu.findViewById(R.id.rightListView);
        // This food needs a taste, so + opens the detail screen instead of adding at once.
        row(foods, 4).itemView.findViewById(R.id.btnAdd).performClick(); // 麻婆豆腐 18 (辣度 required)
        MenuDetailActivity detail = open(menu, MenuDetailActivity.class);
        waitFor(() -> detail.findViewById(R.id.btnAddMoreTaste).isEnabled());
        chooseMildTaste(detail);
        detail.findViewById(R.id.btnConfirm).performClick();
        returnTo(menu, detail);
        // Switches to category 1 so that row 0 of the food list is 拍黄瓜, bringing the count to 2.
        row(menu.findViewById(R.id.leftListView), 1).itemView.performClick();
        row(menu.findViewById(R.id.rightListView), 0).itemView.findViewById(R.id.btnAdd).performClick(); // 拍黄瓜 12
        waitFor(() -> "2".equals(text(menu, R.id.tvOrderNumber)));
        menu.findViewById(R.id.tvNavToOrderList).performClick();
        OrderListActivity list = open(menu, OrderListActivity.class);
        ListView lines = list.findViewById(R.id.orderList);
        // row 0 is the header, then each category in menu order before its foods
        assertEquals("热菜", ((TextView) lines.getAdapter().getView(1, null, lines).findViewById(R.id.tvName)).getText().toString());
        assertEquals("凉菜", ((TextView) lines.getAdapter().getView(3, null, lines).findViewById(R.id.tvName)).getText().toString());
        // `imgDetail` on that line opens its detail, where the quantity editor is reached through
        // `btnEdit`.
        lines.getAdapter().getView(2, null, lines).findViewById(R.id.imgDetail).performClick();
        OrderDetailActivity edit = open(list, OrderDetailActivity.class);
        edit.findViewById(R.id.btnEdit).performClick();
        PopEditSaleQtyActivity qty = open(edit, PopEditSaleQtyActivity.class);
        ((CusClearEditText) qty.findViewById(R.id.editText)).editor().setText("3");
        qty.findViewById(R.id.btnConfirm).performClick();
        returnTo(edit, qty);
        edit.findViewById(R.id.btnConfirm).performClick();
        returnTo(list, edit);
        // 3 × 18 for the edited line plus 12 for 拍黄瓜 gives 54 + 12 = "66.00".
        assertEquals("66.00", text(list, R.id.tvTotalPrice));
    }

    @Test
    public void meituanCouponBecomesFoodLineAndIsCancelled() {
        MenuActivity menu = openTableMenu();
        // Redeeming the coupon marks it `Used` on the server and puts its food on the order as one
        // line.
        scanMeituanCoupon(menu, "MT0000000003");                      // 拍黄瓜套餐券
        waitFor(() -> "1".equals(text(menu, R.id.tvOrderNumber)));
        assertTrue(server.getCloudState().mtCoupons.get("MT0000000003").Used);
        TextView count = menu.findViewById(R.id.tvOrderNumber);
        count.performClick();
        RecyclerView cart = menu.findViewById(R.id.shoppingcartListView);
        // A coupon line's quantity can't be raised: + only shows the not-supported toast.
        row(cart, 0).itemView.findViewById(R.id.btnAdd).performClick();
        assertEquals(menu.getString(R.string.coupon_food_not_support_change_qty), latestToast());
        // − on a coupon line removes it and cancels the redemption, so `Used` goes back to false
        // once the count reaches 0.
        row(cart, 0).itemView.findViewById(R.id.btnRemove).performClick();  // cancels the coupon
        waitFor(() -> "0".equals(count.getText().toString()));
        assertFalse(server.getCloudState().mtCoupons.get("MT0000000003").Used);
    }

    @Test
    public void clearingTheCartCancelsEachCouponOnce() {
        MenuActivity menu = openTableMenu();
        // Leaves two coupon lines in the order, 拍黄瓜 from coupon 3 and 可乐 from coupon 5.
        twoMeituanCouponLines(menu);
        TextView count = menu.findViewById(R.id.tvOrderNumber);
        count.performClick();
        menu.findViewById(R.id.tvClearOrderList).performClick();
        confirm(menu);
        waitFor(() -> "0".equals(count.getText().toString()));
        // Runs the looper for another second after the count reaches 0, so a late reply from a
        // repeated cancel would have shown its toast before the check.
        settle();
        assertFalse(server.getCloudState().mtCoupons.get("MT0000000003").Used);
        assertFalse(server.getCloudState().mtCoupons.get("MT0000000005").Used);
        assertFalse(ShadowToast.showedToast("该券未核销"));           // no second cancel of a coupon
    }

    @Test
    public void clearingTheOrderListCancelsEachCouponOnce() {
        MenuActivity menu = openTableMenu();
        twoMeituanCouponLines(menu);
        menu.findViewById(R.id.tvNavToOrderList).performClick();
        OrderListActivity list = open(menu, OrderListActivity.class);
        list.findViewById(R.id.tvClearOrderList).performClick();
        confirm(list);
        // The order list has no count view here, so the wait polls the order manager until it
        // holds no food.
        waitFor(() -> !FWYZLApplication.getInstance().getOrderManager().checkHasOrderFood());
        settle();
        assertFalse(server.getCloudState().mtCoupons.get("MT0000000003").Used);
        assertFalse(server.getCloudState().mtCoupons.get("MT0000000005").Used);
        assertFalse(ShadowToast.showedToast("该券未核销"));
    }

    @Test
    public void parkOrderAndRetrieveIt() {
        MenuActivity menu = openTableMenu();
        row(menu.findViewById(R.id.leftListView), 1).itemView.performClick();
        row(menu.findViewById(R.id.rightListView), 0).itemView.findViewById(R.id.btnAdd).performClick();
        waitFor(() -> "1".equals(text(menu, R.id.tvOrderNumber)));
        menu.findViewById(R.id.tvNavToOrderList).performClick();
        OrderListActivity list = open(menu, OrderListActivity.class);
        // The first tap parks the order and empties the list, so the total reads "0.00"; with the
        // list empty, the same button then opens the parked orders.
        list.findViewById(R.id.tvGuaDan).performClick();              // park
        assertEquals("0.00", text(list, R.id.tvTotalPrice));
        list.findViewById(R.id.tvGuaDan).performClick();              // the parked orders
        GuaDanActivity parked = open(list, GuaDanActivity.class);
        // Selecting the parked order's cell and confirming restores it to the list, bringing back
        // the 12 of 拍黄瓜.
        row(parked.findViewById(R.id.leftListView), 0).itemView.findViewById(R.id.guaDanCell).performClick();
        parked.findViewById(R.id.tvConfirm).performClick();
        returnTo(list, parked);
        assertEquals("12.00", text(list, R.id.tvTotalPrice));
    }

    @Test
    public void parkedOrderWithCouponFoodCannotBeDeleted() {
        MenuActivity menu = openTableMenu();
        scanMeituanCoupon(menu, "MT0000000003");
        waitFor(() -> "1".equals(text(menu, R.id.tvOrderNumber)));
        menu.findViewById(R.id.tvNavToOrderList).performClick();
        OrderListActivity list = open(menu, OrderListActivity.class);
        list.findViewById(R.id.tvGuaDan).performClick();
        list.findViewById(R.id.tvGuaDan).performClick();
        GuaDanActivity parked = open(list, GuaDanActivity.class);
        row(parked.findViewById(R.id.leftListView), 0).itemView.findViewById(R.id.guaDanCell).performClick();
        // Deleting is refused: the parked screen starts a message screen, and its "message" extra
        // carries the hint.
        parked.findViewById(R.id.tvDel).performClick();
        waitFor(() -> shadowOf(parked).peekNextStartedActivity() != null);
        assertEquals(parked.getString(R.string.cannot_delete_saved_order_list_hint),
                shadowOf(parked).getNextStartedActivity().getStringExtra("message"));
    }

    @Test
    public void quickServiceOrderBillAndPay() {
        MenuKuaiCanActivity menu = openQuickServiceMenu();
        DrawerLayout drawer = menu.findViewById(R.id.drawer_layout);
        // Opening and closing the drawer only take effect as `slide` plays the frames, so each
        // state check comes after a slide.
        menu.findViewById(R.id.imgMenu).performClick();               // the side menu
        slide(drawer);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        // Back while the drawer is open closes the drawer instead of finishing the menu.
        menu.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        slide(drawer);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));      // back closes it; the menu stays
        assertFalse(menu.isFinishing());

        // In quick-service mode, a successful send goes on to the quick bill screen.
        OrderListActivity list = orderColaAndSend(menu);
        TableBillKCActivity bill = open(list, TableBillKCActivity.class);
        // One 可乐 at 6 gives "6.00" due, and the server now holds one quick bill.
        waitFor(() -> "6.00".equals(text(bill, R.id.tvTotalPay)));
        assertEquals(1, server.getData().quickBills.size());
        bill.findViewById(R.id.btnPay).performClick();
        // Pay moves on to the cashier desk.
        assertEquals(CashierDeskActivity.class.getName(), nextScreen(bill));
    }

    @Test
    public void quickServiceRefusesBlankPaiHao() {
        // The client setting is changed before sending, so the send asks for a pickup number
        // through `PopEditorActivity`.
        server.getCloudState().clientSetting.addProperty("KcAutoGenPaiHao", "N");   // the cashier types it
        OrderListActivity list = orderColaAndSend(openQuickServiceMenu());
        PopEditorActivity paiHao = open(list, PopEditorActivity.class);
        ((CusClearEditText) paiHao.findViewById(R.id.editText)).editor().setText(" ");
        paiHao.findViewById(R.id.btnConfirm).performClick();
        returnTo(list, paiHao);
        assertEquals(list.getString(R.string.set_paihao), latestToast());
        assertTrue(server.getData().quickBills.isEmpty());
    }

    @Test
    public void quantityDialogRefusesMoreThan1000() {
        MenuActivity menu = openTableMenu();
        row(menu.findViewById(R.id.leftListView), 1).itemView.performClick();
        // Tapping the count on 拍黄瓜's row opens the quantity editor instead of adding one.
        row(menu.findViewById(R.id.rightListView), 0).itemView.findViewById(R.id.tvCount).performClick();
        PopEditSaleQtyActivity qty = open(menu, PopEditSaleQtyActivity.class);
        ((CusClearEditText) qty.findViewById(R.id.editText)).editor().setText("1001");
        qty.findViewById(R.id.btnConfirm).performClick();
        assertEquals(qty.getString(R.string.val_too_large), latestToast());
        assertFalse(qty.isFinishing());
    }

    // ---- helpers ----

    /** Logs in and shows the floor with the table picked. */
    private HomeActivity floorWithTable(String tableNo) {
        // Builds the home screen from the intent `login()` returns, then waits for the table grid
        // to fill.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, login()).setup().get();
        GridView grid = home.findViewById(R.id.gridTable);
        waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0);
        // Every cell whose table number matches gets clicked; if none matches, nothing is clicked
        // and the next `open` waits for a screen that never starts.
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (tableNo.equals(((TableInfo) grid.getAdapter().getItem(i)).tableNo)) {
                grid.getAdapter().getView(i, null, grid).findViewById(R.id.tableCell).performClick();
            }
        }
        return home;
    }

    /** The menu button on the floor, for an open table. */
    private static <T extends Activity> T open(HomeActivity home, int button, Class<T> screen) {
        home.findViewById(button).performClick();
        return open(home, screen);
    }

    /** The category menu for table A02 (open), with its foods shown. */
    private MenuActivity openTableMenu() {
        // `btnTableMenu` on the floor starts the category menu for the picked table.
        MenuActivity menu = open(floorWithTable("A02"), R.id.btnTableMenu, MenuActivity.class);
        RecyclerView foods = menu.findViewById(R.id.rightListView);
        waitFor(() -> foods.getAdapter().getItemCount() > 0);
        return menu;
    }

    /** Logs in with the app in quick-service mode: the home screen is the KuaiCan menu. */
    private static MenuKuaiCanActivity openQuickServiceMenu() {
        // The mode is set before `login()` so the intent it returns names the quick-service menu,
        // as the assert checks.
        FWYZLApplication.getAppConfig().TableManagerMode = 1;
        Intent home = login();
        assertEquals(MenuKuaiCanActivity.class.getName(), home.getComponent().getClassName());
        MenuKuaiCanActivity menu = Robolectric.buildActivity(MenuKuaiCanActivity.class, home).setup().get();
        waitFor(() -> ((RecyclerView) menu.findViewById(R.id.rightListView)).getAdapter().getItemCount() > 0);
        return menu;
    }

    /** 可乐 (6) from the drinks, then the order list and send, answered OK. */
    private static OrderListActivity orderColaAndSend(MenuKuaiCanActivity menu) {
        // Category 3 is the drinks, whose row 0 is 可乐 at 6.
        row(menu.findViewById(R.id.leftListView), 3).itemView.performClick();
        row(menu.findViewById(R.id.rightListView), 0).itemView.findViewById(R.id.btnAdd).performClick();
        waitFor(() -> "1".equals(text(menu, R.id.tvOrderNumber)));
        menu.findViewById(R.id.tvConfirmOrderList).performClick();
        OrderListActivity list = open(menu, OrderListActivity.class);
        list.findViewById(R.id.tvSendOrder).performClick();
        confirm(list);
        return list;
    }

    /** Taps + on a food that needs configuring; returns the loaded detail screen. */
    private static MenuDetailActivity openDetail(MenuActivity menu, int cate, int food) {
        row(menu.findViewById(R.id.leftListView), cate).itemView.performClick();
        row(menu.findViewById(R.id.rightListView), food).itemView.findViewById(R.id.btnAdd).performClick();
        MenuDetailActivity detail = open(menu, MenuDetailActivity.class);
        // `btnAddMoreTaste` being enabled is taken as the sign that the detail has finished
        // loading.
        waitFor(() -> detail.findViewById(R.id.btnAddMoreTaste).isEnabled());
        return detail;
    }

    /** Picks 微辣 in the food's required 辣度 tastes (row 0 is their title). */
    private static void chooseMildTaste(MenuDetailActivity detail) {
        // Row 1 of the detail list holds the taste tags for the required group; child 1 of its tag
        // view is the tag clicked.
        ViewGroup tags = row(detail.findViewById(R.id.listViewSuit), 1).itemView.findViewById(R.id.tcvTaste);
        tags.getChildAt(1).performClick();
    }

    /**
     * The menu's group-buy coupon button (hidden in this version, wired all the same): Meituan,
     * the scan (delivered as the scanner delivers it) and one coupon to redeem.
     */
    private static void scanMeituanCoupon(MenuActivity menu, String code) {
        // The camera permission is granted first, so the coupon flow goes on to start the capture
        // screen.
        shadowOf(menu.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
        menu.findViewById(R.id.tvCoupon).performClick();
        PopCouponSourceListActivity source = open(menu, PopCouponSourceListActivity.class);
        // Row 1 of the coupon sources is checked and confirmed, and the choice goes back to the
        // menu.
        row(source.findViewById(R.id.listView), 1).itemView.findViewById(R.id.imgCheck).performClick();
        source.findViewById(R.id.btnConfirm).performClick();
        returnTo(menu, source);
        // The capture intent is taken but no capture screen is built; the scan result arrives
        // instead as a `CaptureEvent` posted on the default `EventBus`.
        assertEquals(CaptureActivity.class.getName(), nextScreen(menu));
        CaptureEvent scan = new CaptureEvent();
        scan.result = code;
        scan.requestCode = 1002;
        EventBus.getDefault().post(scan);
        // The number editor is confirmed with whatever it shows, and its result goes back to the
        // menu, which then redeems the coupon.
        PopNumbericEditorActivity number = open(menu, PopNumbericEditorActivity.class);
        number.findViewById(R.id.btnConfirm).performClick();
        returnTo(menu, number);
    }

    /** 拍黄瓜 and 可乐 each on their own line, each bought with a Meituan coupon. */
    private void twoMeituanCouponLines(MenuActivity menu) {
        // Adds a second coupon to the cloud state before scanning, tied to product 4001, with deal
        // value 6 and price 5.
        CloudState.MtCoupon cola = new CloudState.MtCoupon();
        cola.Code = "MT0000000005";
        cola.OrderId = "MTO0005";
        cola.DealTitle = "可乐券";
        cola.DealValue = 6.0;
        cola.DealPrice = 5.0;
        cola.ThirdProductId = "4001";
        server.getCloudState().mtCoupons.put(cola.Code, cola);
        scanMeituanCoupon(menu, "MT0000000003");
        // Each scan is waited on until the count goes up, so the second scan starts only after the
        // first line is in.
        waitFor(() -> "1".equals(text(menu, R.id.tvOrderNumber)));
        scanMeituanCoupon(menu, "MT0000000005");
        waitFor(() -> "2".equals(text(menu, R.id.tvOrderNumber)));
    }

    /** Runs the main looper for a second, so that replies still on their way arrive. */
    private static void settle() {
        // The deadline is fixed once, so the wait returns after at least a second of looper runs.
        long end = System.currentTimeMillis() + 1000;
        waitFor(() -> System.currentTimeMillis() > end);
    }

    /** Order list → send → OK; waits for the floor and returns the table's new sale lines. */
    private List<ShopData.Line> sendFrom(Activity menu, int orderListButton, String tableNo) {
        // Counts A02's lines before sending, so the sublist below holds only the lines this send
        // added.
        int before = server.getData().desks.get(tableNo).bill.lines.size();
        menu.findViewById(orderListButton).performClick();
        OrderListActivity list = open(menu, OrderListActivity.class);
        list.findViewById(R.id.tvSendOrder).performClick();
        confirm(list);
        assertEquals(HomeActivity.class.getName(), nextScreen(list));
        List<ShopData.Line> lines = server.getData().desks.get(tableNo).bill.lines;
        // The sublist is copied into a new list before returning.
        return new ArrayList<>(lines.subList(before, lines.size()));
    }

    /** Answers OK on the confirm box the screen has just opened. */
    private static void confirm(Activity screen) {
        // Builds the confirm box from the intent the screen started, then hands `RESULT_OK` with
        // an empty intent back to the screen.
        ConfirmBoxActivity box = open(screen, ConfirmBoxActivity.class);
        shadowOf(screen).receiveResult(box.getIntent(), Activity.RESULT_OK, new Intent());
    }

    /** Builds the screen that `from` has started, which must be `screen`. */
    private static <T extends Activity> T open(Activity from, Class<T> screen) {
        // Peeking waits without taking the intent; `getNextStartedActivity` then takes it, so each
        // started screen can be opened only once.
        waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // `setup()` builds the screen from that intent and returns it ready for clicks.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private static String nextScreen(Activity from) {
        // Takes the next started intent just to read its class name; the screen itself is never
        // built.
        waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        return shadowOf(from).getNextStartedActivity().getComponent().getClassName();
    }

    /** Hands the result of the finished screen back to the screen that started it. */
    private static void returnTo(Activity parent, Activity child) {
        // The child must have finished; its result code and intent are passed to the parent under
        // the child's own intent.
        assertTrue(child.isFinishing());
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(),
                shadowOf(child).getResultIntent());
    }

    private static RecyclerView.ViewHolder row(RecyclerView list, int position) {
        // Measuring and laying out the list first creates its row views; the tall layout lets
        // every row these tests touch get a holder, while rows outside it return null.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 4000);
        return list.findViewHolderForAdapterPosition(position);
    }

    /** Plays the drawer's slide frame by frame (nothing draws here, so nothing else moves it on). */
    private static void slide(DrawerLayout drawer) {
        // 60 frames of 16 ms, about a second, with `computeScroll` on each frame moving the drawer
        // on.
        for (int frame = 0; frame < 60; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            drawer.computeScroll();
        }
    }

    private static String text(Activity screen, int id) {
        // Works only for ids whose views are `TextView`s; any other view type throws a
        // `ClassCastException`.
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
