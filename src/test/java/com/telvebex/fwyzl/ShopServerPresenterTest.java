/*
 * Drives the shop-server presenters as the screens do and checks both their callbacks and the
 * server's desk data. Each presenter reports to a dynamic-proxy Recorder, and each test waits for
 * a named callback and reads its argument slots. Together the tests cover login, opening a desk,
 * ordering, hurrying, waking, returning food, discounting and paying. The helpers build orders
 * from the served menu and record a cash payment before sending the PayDesk report.
 */
package com.telvebex.fwyzl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.telvebex.core.domain.CateWithFood;
import com.telvebex.core.domain.FoodInfo;
import com.telvebex.core.domain.OrderPay;
import com.telvebex.core.enums.Payway;
import com.telvebex.fwyzl.config.AppConfig;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.cashier.TablePresenter;
import app.login.LoginPresenter;
import callback.OrderCallbackListener;
import contract.PayDeskCallback;
import entity.ServerStatus;
import fooddetailimpl.FoodDetailPresenterImpl;
import logincontract.DeskListCallback;
import model.BillItem;
import model.TableInfo;
import order.OrderList;
import order.PayFlowManager;
import order.presenter.OrderPresenter;
import payment.PayInfo;
import com.telvebex.fwyzl.model.PaywayItem;
import presenter.FoodDetailCallback;
import standin.ShopData;
import e1.TradeNoGenerator;

/**
 * The shop-server presenters (login, desks, orders, the PayDesk report) driven as the screens
 * drive them, against the stand-in.
 */
public class ShopServerPresenterTest extends AppTestBase {

    /** Records every callback of a view interface; await(name) waits for the next one. */
    private static final class Recorder {
        /**
         * Argument arrays in arrival order, kept index-aligned with names so that one index
         * removes a matching pair.
         */
        private final List<Object[]> calls = new ArrayList<>();
        private final List<String> names = new ArrayList<>();

        @SuppressWarnings("unchecked")
        <T> T as(Class<T> type) {
            // A JDK dynamic proxy implementing only the given interface; every presenter in a test
            // reports into this one recorder, so await must name the callback it expects.
            return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
                if (method.getDeclaringClass() == Object.class) {
                    // Object methods are answered without recording: equals and hashCode by
                    // identity, toString as a fixed label, so a presenter can store or compare its
                    // view without adding calls.
                    return method.getName().equals("equals") ? proxy == args[0]
                            : method.getName().equals("hashCode") ? System.identityHashCode(proxy) : "recorder";
                }
                names.add(method.getName());
                calls.add(args == null ? new Object[0] : args);
                // Boolean callbacks answer false and all others null, so this suits view methods
                // returning void, boolean or a reference.
                return method.getReturnType() == boolean.class ? false : null;
            });
        }

        Object[] await(String name) {
            // Once a callback with the name is recorded, the earliest one is removed and returned,
            // so two awaits for the same name get two separate replies in order while other
            // callbacks stay queued.
            waitFor(() -> names.contains(name));
            int i = names.indexOf(name);
            names.remove(i);
            return calls.remove(i);
        }
    }

    /**
     * JUnit makes a new instance per test, so each test has its own recorder and menu cache.
     */
    private final Recorder view = new Recorder();
    private final Context context = RuntimeEnvironment.getApplication();
    private final AppConfig config = FWYZLApplication.getAppConfig();

    private TablePresenter tables() {
        // Each call builds a fresh TablePresenter that reports to the shared recorder.
        return new TablePresenter(context, view.as(PayDeskCallback.class));
    }

    // ---- login ----

    @Test
    public void loginChainAndItsRefusals() {
        LoginPresenter login = new LoginPresenter(context, view.as(DeskListCallback.class));

        // Arguments are shop number, a flag, staff number, staff password and shop password; on
        // success slot 4 carries the ServerStatus.
        login.checkServerStatus(config.DogNo, true, "1001", "1001", config.DogPwd);
        Object[] status = view.await("checkServerStatusCallback");
        assertEquals(true, status[0]);
        assertEquals(config.DogNo, ((ServerStatus) status[4]).getDogNo());

        login.connectToClient(config.DogNo, true, "1001", "1001", config.DogPwd, "");
        Object[] connected = view.await("connectToClientCallback");
        assertEquals(true, connected[0]);
        assertEquals("李娜", connected[4]);

        // Password 9999 for staff 1001 is refused, and the error text comes back in slot 1.
        login.connectToClient(config.DogNo, true, "1001", "9999", config.DogPwd, "");
        Object[] wrongPass = view.await("connectToClientCallback");
        assertEquals(false, wrongPass[0]);
        assertEquals("工号或密码错误", wrongPass[1]);

        // A wrong shop password fails at the status check itself, so no ServerStatus comes back.
        login.checkServerStatus(config.DogNo, true, "1001", "1001", "123456");
        Object[] wrongShop = view.await("checkServerStatusCallback");
        assertEquals(false, wrongShop[0]);
        assertEquals("门店号或门店密码错误", wrongShop[1]);
        assertNull(wrongShop[4]);
    }

    // ---- a table's life ----

    @Test
    public void tableFromOpeningToPaid() {
        TablePresenter tables = tables();
        String dog = config.DogNo, pwd = config.DogPwd;

        // openTable takes staff number and password before the shop number and password, unlike
        // the other calls; the last two arguments are the desk and the guest count.
        tables.openTable(true, "1001", "1001", dog, pwd, "A01", "4");
        assertEquals(true, view.await("openTableCallback")[0]);

        tables.getAllRoomsAndTables(true, dog, pwd, "1001", "1001", null);
        // Slot 4 holds the tables of every room; A01 must now be open with the 4 guests given.
        TableInfo a01 = table((List<TableInfo>) view.await("getAllRoomsAndTablesCallback")[4], "A01");
        assertTrue(a01.isOpen());
        assertEquals("4", a01.cusCount);

        // the cart: two 鱼香肉丝, 微辣 with 加蛋 (+3), and one 可乐 that waits to be called (等叫)
        sendOrder("A01", food("1002", 2, "102", "202"), waiting(food("4001", 1)));
        Object[] sent = view.await("sendOrderCallback");
        // The message in slot 1 serves as the assertion message, so a refusal shows the server's
        // reason.
        assertEquals((String) sent[1], true, sent[0]);

        List<BillItem> lines = saleList(tables, "A01");
        // The two identical dishes form one line of quantity 2, and the held drink forms the other
        // line.
        assertEquals(2, lines.size());
        assertEquals("鱼香肉丝", lines.get(0).getPluName());
        assertEquals(2, lines.get(0).getSaleQtyVal(), 0.001);
        assertEquals(31, lines.get(0).getSalePriceVal(), 0.001);

        tables.hurryTable(true, dog, pwd, "1001", "1001", "A01");
        assertEquals(true, view.await("hurryTableCallback")[0]);
        tables.wakeTable(true, dog, pwd, "1001", "1001", "A01");
        assertEquals(true, view.await("wakeTableCallback")[0]);
        // The hurry and wake results are read straight from the server's desk data: the first line
        // is hurried once and the held second line now has printState 0.
        ShopData.Bill bill = server.getData().desks.get("A01").bill;
        assertEquals(1, bill.lines.get(0).hurryCount);
        assertEquals(0, bill.lines.get(1).printState);

        // Returns 1.0 of food 1002 with reason 03 on the line found by its itemSeq, leaving 2 − 1
        // = 1.
        tables.returnTableFood(true, dog, pwd, "1001", "1001", "A01", "1002", "1.0", "03", lines.get(0).getItemSeq());
        assertEquals(true, view.await("returnTableFoodCallback")[0]);
        assertEquals(1, saleList(tables, "A01").get(0).getSaleQtyVal(), 0.001);

        // 31 + 6 = 37, paid at 90%
        tables.giveDiscountOnTableBill(true, dog, pwd, "1001", "1001", false, "A01", "P", "90", "1001", "");
        assertEquals(true, view.await("giveDiscountOnTableBillCallback")[0]);

        tables.getTableBillListPrintContent(true, dog, pwd, "1001", "1001", false, "A01", "", true, "");
        String text = (String) view.await("getTableBillListPrintContentCallback")[3];
        // One dish at 31.00 remains, and the payable amount is 37 × 0.90 = 33.30.
        assertTrue(text, text.contains("鱼香肉丝 x1份  31.00") && text.contains("应付:33.30"));

        // Paying exactly the payable amount closes the bill, so the desk's status falls to 0.
        PayInfo paid = payCash(tables, "A01", "33.30");
        assertNotNull(paid.billNo);
        assertEquals("A01", paid.tableNo);

        tables.getTableInfo(true, dog, pwd, "1001", "1001", "", "A01");
        assertFalse(((List<TableInfo>) view.await("getTableInfoCallback")[3]).get(0).isOpen());
        assertEquals(0, server.getData().desks.get("A01").status);
    }

    @Test
    public void changeMergeAndCancelTables() {
        TablePresenter tables = tables();
        String dog = config.DogNo, pwd = config.DogPwd;

        // B01 moves onto A01 and A02 is merged into it; the checks below show both source desks
        // free and A01 holding all their lines.
        tables.changeTable(true, dog, pwd, "1001", "1001", "B01", "A01");
        assertEquals(true, view.await("changeTableCallback")[0]);
        tables.mergeTable(true, dog, pwd, "1001", "1001", "A02", "A01");
        assertEquals(true, view.await("mergeTableCallback")[0]);
        tables.openTable(true, "1001", "1001", dog, pwd, "C01", "");
        // An empty guest count is accepted and comes back as "0" in slot 2.
        assertEquals("0", view.await("openTableCallback")[2]);
        tables.cancelTable(true, dog, pwd, "1001", "1001", "C01");
        assertEquals(true, view.await("cancelTableCallback")[0]);

        ShopData data = server.getData();
        assertEquals(0, data.desks.get("B01").status);
        assertEquals(0, data.desks.get("A02").status);
        assertEquals(0, data.desks.get("C01").status);
        assertEquals(7, data.desks.get("A01").bill.lines.size());   // B01's 4 lines and A02's 3
        assertEquals(11, data.desks.get("A01").bill.guests);
    }

    @Test
    public void refusals() {
        TablePresenter tables = tables();
        String dog = config.DogNo, pwd = config.DogPwd;

        // Z99 does not exist and A02 is already open in the starting data, so both calls fail and
        // name the desk.
        tables.openTable(true, "1001", "1001", dog, pwd, "Z99", "2");
        assertEquals("桌台[Z99]不存在", view.await("openTableCallback")[1]);
        tables.openTable(true, "1001", "1001", dog, pwd, "A02", "2");
        Object[] twice = view.await("openTableCallback");
        assertEquals(false, twice[0]);
        assertEquals("桌台[A02]已开台", twice[1]);

        FoodInfo unknown = food("4001", 1);
        // A real dish with its FoodNo changed to 8888, so the order is refused naming that number.
        unknown.FoodNo = "8888";
        sendOrder("A02", unknown);
        Object[] order = view.await("sendOrderCallback");
        assertEquals(false, order[0]);
        assertTrue((String) order[1], ((String) order[1]).startsWith("菜品[8888"));

        // A02 owes 32 + 12 + 3 × 2 = 50
        Object[] pay = payCashReply(tables, "A02", "40.00");
        // 40.00 against the 50 owed is refused as a mismatch, and A02 stays open with status 1.
        assertEquals(false, pay[0]);
        assertTrue((String) pay[1], ((String) pay[1]).contains("付款金额与应收金额不符"));
        assertEquals(1, server.getData().desks.get("A02").status);
    }

    // ---- helpers: the steps the screens take ----

    private List<BillItem> saleList(TablePresenter tables, String desk) {
        tables.getTableSaleList(true, config.DogNo, config.DogPwd, "1001", "1001", false, desk, "");
        Object[] reply = view.await("getTableSaleListCallback");
        assertEquals((String) reply[1], true, reply[0]);
        // Slot 3 holds the desk's bill lines, read only after success has been asserted.
        return (List<BillItem>) reply[3];
    }

    private static TableInfo table(List<TableInfo> list, String no) {
        for (TableInfo t : list) {
            if (no.equals(t.deskNo)) return t;
        }
        // A missing desk fails the test and names the desk number.
        throw new AssertionError("no table " + no);
    }

    /** A dish of the menu as the menu screen gets it from the service. */
    private FoodInfo food(String foodNo, double qty, String... tasteNos) {
        // The menu is loaded once per test and indexed by FoodNo; if a FoodNo appeared twice, the
        // later dish would replace the earlier.
        if (menu == null) {
            new FoodDetailPresenterImpl(context, view.as(FoodDetailCallback.class), null)
                    .getFoodList(true, config.DogNo, true, null);
            Object[] reply = view.await("getFoodListCallback");
            menu = new HashMap<>();
            for (CateWithFood cate : (List<CateWithFood>) reply[2]) {
                for (FoodInfo f : cate.FoodList) menu.put(f.FoodNo, f);
            }
        }
        // fullClone leaves the cached dish untouched, so the quantity and tastes set here never
        // reach later calls.
        FoodInfo food = menu.get(foodNo).fullClone();
        food.SaleQty = qty;
        for (String no : tasteNos) {
            // Each taste number must exist on the dish or an AssertionError is thrown; each
            // matching taste is marked chosen.
            food.TasteList.stream().filter(t -> no.equals(t.TasteNo)).findFirst()
                    .orElseThrow(AssertionError::new).setTasteChoosedAndQty(true);
        }
        return food;
    }

    private Map<String, FoodInfo> menu;

    private static FoodInfo waiting(FoodInfo food) {
        // Calls setPrintStateDengJiaoIncludeSuit so the dish is held until a wake releases it.
        food.setPrintStateDengJiaoIncludeSuit();
        return food;
    }

    /** Puts the dishes in the application's cart for the desk and sends the order. */
    private void sendOrder(String desk, FoodInfo... foods) {
        OrderList cart = FWYZLApplication.getInstance().getOrderManager();
        // The cart is the application's shared order manager, so it is finished and set to the
        // desk before this order's dishes go in.
        cart.finishOrderList();
        cart.setTableNo(desk);
        for (FoodInfo f : foods) {
            // Each dish is first set as the pre-order and then moved into the order list.
            cart.cloneAndSetPreOrderFood(f);
            cart.addPreOrderToOrderList();
        }
        new OrderPresenter(context, view.as(OrderCallbackListener.class), config, cart)
                .sendOrder(true, "1001", "1001", "");
    }

    /** Records a cash payment in the ledger and sends the PayDesk report; returns the reply. */
    private Object[] payCashReply(TablePresenter tables, String desk, String amount) {
        PayFlowManager flows = PayFlowManager.getDefaultManager();
        // The default manager is process-wide; orderFinished comes first so this payment gets a
        // fresh context.
        flows.orderFinished();
        PayFlowManager.OrderPayContext ctx = flows.getOrCreateOrderPayContext();
        ctx.TableNo = desk;
        PaywayItem cash = new PaywayItem();
        cash.setPayway(Payway.Cash);
        cash.setPayNo("SCA");
        ctx.PaywayItem = cash;
        com.tencent.wcdb.core.Database db = FWYZLApplication.getInstance().getDatabase();
        String tradeNo = TradeNoGenerator.genTradeNo();
        // One trade number ties the prepared flow to its cash-success update, and both must
        // succeed before the XML is built.
        assertTrue(flows.addPayFlowPrepare(db, config.DogNo, amount, tradeNo).isDefaultBizSuccess());
        assertTrue(flows.updateCashPaySuccess(db, "", tradeNo).isDefaultBizSuccess());
        List<OrderPay> pays = flows.genOrderPayList(db, config.DogNo).getData();
        // The payments read back from the database are packed, together with the context's
        // UniquePayFlowNo, into the XML that is sent.
        String xml = flows.genSendToClientPayInfoXml(context, config.DogNo, config.DogPwd, "1001", "1001",
                false, desk, "", ctx.UniquePayFlowNo, true, false, pays, false);
        tables.sendPayInfoXmlToClient(true, config.DogNo, xml, desk);
        // Both success and refusal come back through this callback, and the caller decides what to
        // assert.
        return view.await("sendPayInfoXmlToClientCallback");
    }

    private PayInfo payCash(TablePresenter tables, String desk, String amount) {
        Object[] reply = payCashReply(tables, desk, amount);
        assertEquals((String) reply[1], true, reply[0]);
        // On success slot 2 echoes the desk and slot 4 carries the PayInfo.
        assertEquals(desk, reply[2]);
        return (PayInfo) reply[4];
    }
}
