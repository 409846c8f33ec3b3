/*
 * Runs the app's screens under Robolectric, starting from the table floor that follows login. Each
 * job taps a table cell and a menu button, then builds the screen that was started from its
 * intent. The test fills or taps that screen and hands its result back by hand, the way the
 * framework would. Most checks read the server's desk data afterwards, and the others read toasts
 * or views. The floor field is shared, so openFloor must run before tableMenu, confirm or
 * tableNames.
 */
package com.telvebex.fwyzl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.telvebex.fwyzl.activity.BillDiscountActivity;
import com.telvebex.fwyzl.activity.BillDiscountAuthActivity;
import com.telvebex.fwyzl.activity.HomeActivity;
import com.telvebex.fwyzl.activity.LoginActivity;
import com.telvebex.fwyzl.activity.MenuActivity;
import com.telvebex.fwyzl.activity.TableBillActivity;
import com.telvebex.fwyzl.activity.TableCancelActivity;
import com.telvebex.fwyzl.activity.TableChangeActivity;
import com.telvebex.fwyzl.activity.TableConfirmQtyActivity;
import com.telvebex.fwyzl.activity.TableEditActivity;
import com.telvebex.fwyzl.activity.TableHurryActivity;
import com.telvebex.fwyzl.activity.TableMergeActivity;
import com.telvebex.fwyzl.activity.TableOpenActivity;
import com.telvebex.fwyzl.activity.TableReturnFoodActivity;
import com.telvebex.fwyzl.activity.TableWakeActivity;
import com.telvebex.fwyzl.activity.shangrui.ShangruiPrintActivity;
import com.telvebex.fwyzl.activity.share.CaptureActivity;
import com.telvebex.fwyzl.activity.share.ConfirmBoxActivity;
import com.telvebex.fwyzl.activity.share.PopCashierChooseActivity;
import com.telvebex.fwyzl.activity.share.PopEditorActivity;
import com.telvebex.fwyzl.config.AppConfig;
import com.telvebex.fwyzl.model.LocateInfo;
import com.telvebex.fwyzl.saas.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import dao.LocateInfoDao;
import model.TableInfo;
import printer.Printer;
import standin.ShopData;

/** Jobs started from the table floor (HomeActivity) after logging in. */
public class TableFloorTest extends AppTestBase {

    private HomeActivity floor;

    private HomeActivity openFloor() {
        return openFloor(login());
    }

    /** Starts the floor with the intent the login screen went on with; waits for the tables. */
    private HomeActivity openFloor(Intent afterLogin) {
        // setup runs create, start and resume, and the tables load asynchronously, hence the wait
        // for a non-empty grid. An empty floor would time out here, so tests of an empty floor
        // build the activity themselves.
        floor = Robolectric.buildActivity(HomeActivity.class, afterLogin).setup().get();
        GridView grid = floor.findViewById(R.id.gridTable);
        waitFor(() -> grid.getAdapter().getCount() > 0);
        return floor;
    }

    /** Taps the table on the floor, then a button of the table menu; returns the screen it opens. */
    private <T extends Activity> T tableMenu(String tableName, int button, Class<T> screen) {
        GridView grid = floor.findViewById(R.id.gridTable);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            // Fresh cell views, built with no convertView, are read for their names; each cell
            // whose name matches has its tableCell tapped to select the table before the menu
            // button is pressed.
            View cell = grid.getAdapter().getView(i, null, grid);
            if (tableName.equals(((TextView) cell.findViewById(R.id.tableName)).getText().toString()))
                cell.findViewById(R.id.tableCell).performClick();
        }
        floor.findViewById(button).performClick();
        return next(floor, screen);
    }

    private static <T extends Activity> T next(Activity from, Class<T> screen) {
        // Only activities started for result count, and the wait goes on until the next one is the
        // expected class. Peeking leaves the intent queued, so returnResult can take it later.
        waitFor(() -> shadowOf(from).peekNextStartedActivityForResult() != null && screen.getName().equals(
                shadowOf(from).peekNextStartedActivityForResult().intent.getComponent().getClassName()));
        Intent intent = shadowOf(from).peekNextStartedActivityForResult().intent;
        // The screen is built from the very intent the caller produced, so its extras pass through
        // unchanged.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Hands the finished screen's result back to the screen that started it. */
    private static void returnResult(Activity to, Activity from) {
        ShadowActivity.IntentForResult started = shadowOf(to).getNextStartedActivityForResult();
        // Takes the queued start off the list and delivers the finished screen's result code and
        // intent, so each start can be answered only once.
        shadowOf(to).receiveResult(started.intent, shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
    }

    /** As waitFor, letting the screens' timed steps (message shown, then close) run as well. */
    private static void settle(BooleanSupplier done) {
        // At most ten seconds of real time. Each round moves the main looper on by 200 ms of
        // virtual time so delayed posts run, then sleeps 20 ms to let background threads progress.
        long end = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Taps the row of the list showing the text, laying the list out tall enough to hold it. */
    private static void clickRow(ViewGroup list, String text) {
        // There are two passes. The first searches the rows already bound. If the text is absent,
        // the list is laid out at 480 × 5000 px so more rows get bound, and the search runs again.
        for (int pass = 0; pass < 2; pass++) {
            for (int i = 0; i < list.getChildCount(); i++) {
                View row = list.getChildAt(i);
                if (texts(row).contains(text)) {
                    row.performClick();
                    return;
                }
            }
            list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 480, 5000);
        }
        // The failure message lists every text found, to show what the list held.
        fail("no row " + text + " in " + texts(list));
    }

    /**
     * Depth-first join of the text of every TextView below, buttons and edit fields included, each
     * followed by '|', so contains() finds a row's text wherever it sits.
     */
    static String texts(View v) {
        StringBuilder sb = new StringBuilder();
        if (v instanceof TextView) sb.append(((TextView) v).getText()).append('|');
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(texts(((ViewGroup) v).getChildAt(i)));
        return sb.toString();
    }

    /** Confirms the dialog, waits until it closes with OK and hands that back to the floor. */
    private void confirm(Activity screen) {
        screen.findViewById(R.id.btnConfirm).performClick();
        // The dialog may finish only after a delayed step, hence settle. RESULT_OK must hold
        // before the floor receives the result and reloads.
        settle(screen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        returnResult(floor, screen);
    }

    /** Types into the text field of the input with the id. */
    private static void type(Activity screen, int id, String text) {
        editorIn(screen.findViewById(id)).setText(text);
    }

    /**
     * Returns the first EditText found depth-first, since the input with the id may wrap its
     * field.
     */
    private static EditText editorIn(View v) {
        if (v instanceof EditText) return (EditText) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            EditText found = editorIn(((ViewGroup) v).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    private List<String> tableNames() {
        GridView grid = floor.findViewById(R.id.gridTable);
        List<String> names = new ArrayList<>();
        // Names in the adapter's order, which is the order the floor shows them.
        for (int i = 0; i < grid.getAdapter().getCount(); i++)
            names.add(((TableInfo) grid.getAdapter().getItem(i)).tableName);
        return names;
    }

    @Test
    public void floorShowsRoomsAndTablesByRoom() {
        openFloor();
        assertEquals(Arrays.asList("大厅1号", "大厅2号", "大厅3号", "大厅4号", "牡丹厅", "芙蓉厅", "露台1号", "露台2号"), tableNames());
        // With no room chosen all eight tables show, and tapping the 包间 row narrows the grid to
        // its two tables.
        clickRow(floor.findViewById(R.id.rvRoom), "包间");
        assertEquals(Arrays.asList("牡丹厅", "芙蓉厅"), tableNames());
    }

    @Test
    public void floorLeavesOutRoomsAndTablesHiddenInLocateSettings() {
        LocateInfo room = new LocateInfo();
        room.No = "03"; room.Type = 4; room.Status = 1;
        LocateInfo desk = new LocateInfo();
        desk.No = "A04"; desk.Type = 3; desk.Status = 1;
        // Entries are saved before the floor opens, for room 03 and desk A04, both with Status 1.
        // The floor then lacks 大厅4号 and both 露台 tables, and the room list lacks 露台.
        new LocateInfoDao(FWYZLApplication.getInstance().getDatabase()).addList(Arrays.asList(room, desk));
        openFloor();
        assertEquals(Arrays.asList("大厅1号", "大厅2号", "大厅3号", "牡丹厅", "芙蓉厅"), tableNames());
        assertFalse(texts(floor.findViewById(R.id.rvRoom)).contains("露台"));
    }

    @Test
    public void emptyFloorShowsHint() {
        server.getData().desks.clear();
        // With every desk removed, openFloor would wait in vain for a table, so the activity is
        // built directly and the hint toast is awaited instead.
        floor = Robolectric.buildActivity(HomeActivity.class, login()).setup().get();
        waitFor(() -> "没有台位".equals(latestToast()));
    }

    @Test
    public void floorEmptiesWhenAReloadFindsNoTables() {
        openFloor();
        Activity edit = tableMenu("大厅2号", R.id.btnEditTable, TableEditActivity.class);
        type(edit, R.id.editCusNo, "6");
        edit.findViewById(R.id.btnConfirm).performClick();
        settle(edit::isFinishing);
        // The edit screen has closed, but the floor has not yet been told. The desks are cleared
        // under the data's lock, since server threads use the same data, so the reload that
        // returnResult triggers finds none.
        synchronized (server.getData()) {
            server.getData().desks.clear();     // the tables were taken away meanwhile
        }
        returnResult(floor, edit);              // the floor reloads
        waitFor(() -> "没有台位".equals(latestToast()));
        // The old tables are dropped from the grid rather than kept.
        assertEquals(0, ((GridView) floor.findViewById(R.id.gridTable)).getAdapter().getCount());
    }

    @Test
    public void floorShowsWaitingCloudOrders() {
        openFloor();    // "remember account" off: the floor polls with no saved account
        TextView tip = floor.findViewById(R.id.tvNewOrder);
        // Polling is timed, so settle moves the looper on; at the start the cloud state holds two
        // waiting desks.
        settle(() -> tip.getText().toString().equals("新订单(2)"));
        synchronized (server.getData()) {
            server.getCloudState().waitingDesks.clear();
        }
        settle(() -> tip.getText().toString().equals("暂无新订单"));

        // an expired token: the floor logs in to the cloud again with the saved account and goes on watching
        AppConfig config = FWYZLApplication.getAppConfig();
        // Remember-account is on with saved credentials, and every token expired a minute ago, so
        // the floor has to log in to the cloud again before the one added desk can show.
        config.RememberAccAndPwd = true;
        config.Account = "1001";
        config.Password = "1001";
        synchronized (server.getData()) {
            server.getCloudState().tokens.values().forEach(t -> t.expires = LocalDateTime.now().minusMinutes(1));
            server.getCloudState().waitingDesks.add("C01");
        }
        settle(() -> tip.getText().toString().equals("新订单(1)"));
    }

    @Test
    public void openTableRequiresGuestCountWhenForced() {
        FWYZLApplication.getAppConfig().ForceInputCustomNumWhenOpenDesk = true;
        openFloor();
        TableOpenActivity open = tableMenu("大厅1号", R.id.btnOpenTable, TableOpenActivity.class);
        // When a guest count is forced, an empty field is refused first, then 0.5 with the same
        // toast, and 2 is accepted.
        open.findViewById(R.id.btnConfirm).performClick();
        assertEquals("请输入人数", latestToast());
        // Clears the recorded toasts so the next assertion sees a newly shown toast rather than
        // the earlier one.
        ShadowToast.reset();
        type(open, R.id.editCusNo, "0.5");
        open.findViewById(R.id.btnConfirm).performClick();
        assertEquals("请输入人数", latestToast());
        type(open, R.id.editCusNo, "2");
        open.findViewById(R.id.btnConfirm).performClick();
        settle(open::isFinishing);
        assertEquals(2, server.getData().desks.get("A01").bill.guests);
    }

    @Test
    public void openTableWithChosenCashierThenOrder() {
        openFloor();
        // On a free table the table-menu button also leads to the open-table screen.
        TableOpenActivity open = tableMenu("大厅1号", R.id.btnTableMenu, TableOpenActivity.class);
        type(open, R.id.editCusNo, "4");
        open.findViewById(R.id.btnChooseCashier).performClick();
        PopCashierChooseActivity pick = next(open, PopCashierChooseActivity.class);
        RecyclerView list = pick.findViewById(R.id.viewList);
        // The cashier list loads asynchronously; three rows must be there before the 1002 row is
        // tapped.
        waitFor(() -> list.getAdapter().getItemCount() == 3);
        clickRow(list, "王强(1002)");
        returnResult(open, pick);
        // The picked cashier's number comes back into the cashier field through the returned
        // result.
        assertEquals("1002", editorIn(open.findViewById(R.id.edtCashier)).getText().toString());

        open.findViewById(R.id.btnConfirm).performClick();
        settle(open::isFinishing);
        returnResult(floor, open);
        // Once the table is open, the floor goes on to the menu screen, started for result.
        assertEquals(MenuActivity.class.getName(), shadowOf(floor).peekNextStartedActivityForResult().intent.getComponent().getClassName());
        ShopData.Desk desk = server.getData().desks.get("A01");
        assertEquals(1, desk.status);
        assertEquals(4, desk.bill.guests);
        // The chosen cashier is stored as the bill's waiter.
        assertEquals("1002", desk.bill.waiter);
    }

    @Test
    public void changeTable() {
        openFloor();
        // On an open table the same button opens the change screen, and A02's 3 guests move to
        // A04.
        Activity change = tableMenu("大厅2号", R.id.btnOpenTable, TableChangeActivity.class);
        type(change, R.id.editText, "A04");
        confirm(change);
        assertEquals(0, server.getData().desks.get("A02").status);
        assertEquals(3, server.getData().desks.get("A04").bill.guests);
    }

    @Test
    public void mergeTables() {
        openFloor();
        Activity merge = tableMenu("大厅2号", R.id.btnMergeTable, TableMergeActivity.class);
        type(merge, R.id.editText, "B01");
        confirm(merge);
        assertEquals(0, server.getData().desks.get("A02").status);
        // B01 gains A02's 3 guests, making 11, and its 3 lines, making 4 + 3 = 7.
        assertEquals(11, server.getData().desks.get("B01").bill.guests);
        assertEquals(7, server.getData().desks.get("B01").bill.lines.size());
    }

    @Test
    public void editGuestCount() {
        openFloor();
        Activity edit = tableMenu("大厅2号", R.id.btnEditTable, TableEditActivity.class);
        type(edit, R.id.editCusNo, "6");
        confirm(edit);
        assertEquals(6, server.getData().desks.get("A02").bill.guests);
    }

    @Test
    public void cancelTableAfterConfirming() {
        ShopData.Desk a01 = server.getData().desks.get("A01");
        // A01 is given an empty bill and status 1 in the server data before the floor loads, so
        // the floor shows it as open.
        a01.bill = server.getData().newBill("A01", 2, "1001");
        a01.status = 1;
        openFloor();
        Activity cancel = tableMenu("大厅1号", R.id.btnCancelTable, TableCancelActivity.class);
        // The confirmation text names the desk number and the table name.
        assertEquals("确定撤台:A01 大厅1号 ?", ((TextView) cancel.findViewById(R.id.tvText)).getText().toString());
        confirm(cancel);
        assertEquals(0, a01.status);
    }

    @Test
    public void returnFoodUpToSoldQuantity() {
        openFloor();
        Activity ret = tableMenu("大厅2号", R.id.btnReturnFood, TableReturnFoodActivity.class);
        RecyclerView foods = ret.findViewById(R.id.listFoodView);
        RecyclerView reasons = ret.findViewById(R.id.listReasonView);
        // Both lists load asynchronously; three sold dishes and three reasons are expected.
        waitFor(() -> foods.getAdapter().getItemCount() == 3 && reasons.getAdapter().getItemCount() == 3);
        clickRow(foods, "米饭");
        clickRow(reasons, "菜品质量问题");
        ret.findViewById(R.id.btnConfirm).performClick();

        Activity qty = next(ret, PopEditorActivity.class);
        type(qty, R.id.editText, "5");
        qty.findViewById(R.id.btnConfirm).performClick();
        // 5 is more than the 3 sold, so the editor stays open and resets its field to the sold
        // 3.0.
        assertFalse(qty.isFinishing());
        assertEquals("3.0", editorIn(qty.findViewById(R.id.editText)).getText().toString());
        type(qty, R.id.editText, "2");
        qty.findViewById(R.id.btnConfirm).performClick();
        returnResult(ret, qty);
        settle(ret::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(ret).getResultCode());
        // Returning 2 of the 3 leaves 3 − 2 = 1.0 on the line keyed "3" and food 3001.
        assertEquals(1.0, server.getData().desks.get("A02").bill.line("3", "3001").qty, 0.001);
    }

    @Test
    public void returnFoodNeedsAFood() {
        ShopData.Desk a01 = server.getData().desks.get("A01");
        // A freshly opened A01 has no lines, so there is no dish to pick.
        a01.bill = server.getData().newBill("A01", 2, "1001");
        a01.status = 1;
        openFloor();
        Activity ret = tableMenu("大厅1号", R.id.btnReturnFood, TableReturnFoodActivity.class);
        RecyclerView reasons = ret.findViewById(R.id.listReasonView);
        waitFor(() -> reasons.getAdapter().getItemCount() == 3);
        ret.findViewById(R.id.btnConfirm).performClick();
        assertEquals("请选择要退的菜", latestToast());
    }

    /** Picks a scope on the left and an entry on the right of the hurry or wake dialog. */
    private static void chooseScope(Activity screen, String scope, String entry) {
        RecyclerView top = screen.findViewById(R.id.listTopView);
        RecyclerView bottom = screen.findViewById(R.id.listBottomView);
        clickRow(top, scope);
        // The entries arrive after a scope is picked. The wait ends once the entry text shows or
        // any item is bound, and clickRow then lays out further rows if it needs them.
        waitFor(() -> texts(bottom).contains(entry) || bottom.getAdapter().getItemCount() > 0);
        clickRow(bottom, entry);
    }

    @Test
    public void hurryFoodByDish() {
        openFloor();
        Activity hurry = tableMenu("大厅2号", R.id.btnHurryFood, TableHurryActivity.class);
        chooseScope(hurry, "按菜品", "米饭");
        confirm(hurry);
        ShopData.Bill bill = server.getData().desks.get("A02").bill;
        // Only the picked line is hurried, and the line keyed "1" and 1001 keeps hurryCount 0.
        assertEquals(1, bill.line("3", "3001").hurryCount);
        assertEquals(0, bill.line("1", "1001").hurryCount);
    }

    @Test
    public void hurryNeedsAnOrderedDish() {
        ShopData.Desk a01 = server.getData().desks.get("A01");
        a01.bill = server.getData().newBill("A01", 2, "1001");
        a01.status = 1;
        openFloor();
        Activity hurry = tableMenu("大厅1号", R.id.btnHurryFood, TableHurryActivity.class);
        // The by-dish scope with no dish chosen is refused with a toast.
        clickRow(hurry.findViewById(R.id.listTopView), "按菜品");
        hurry.findViewById(R.id.btnConfirm).performClick();
        assertEquals("请选择要催的菜", latestToast());
    }

    @Test
    public void wakeHeldFoodByCategory() {
        openFloor();
        Activity wake = tableMenu("牡丹厅", R.id.btnWakeFood, TableWakeActivity.class);
        chooseScope(wake, "按小类", "热菜");
        confirm(wake);
        // Waking the 热菜 category sets printState 0 on B01's line keyed "3" and 1005.
        assertEquals(0, server.getData().desks.get("B01").bill.line("3", "1005").printState);
    }

    @Test
    public void wakeWholeTableAfterLeavingACategoryBeforeItsListCame() {
        openFloor();
        Activity wake = tableMenu("牡丹厅", R.id.btnWakeFood, TableWakeActivity.class);
        RecyclerView top = wake.findViewById(R.id.listTopView);
        clickRow(top, "按小类");      // asks for the table's dishes
        // The dish list that the category scope asked for arrives after the whole-table scope has
        // been chosen again; two seconds of settling let it land.
        clickRow(top, "按整台");      // and back before they come
        long until = System.currentTimeMillis() + 2000;
        settle(() -> System.currentTimeMillis() > until);    // they come meanwhile
        confirm(wake);
        // The late list must not undo the whole-table choice, so the held line still gets woken.
        assertEquals(0, server.getData().desks.get("B01").bill.line("3", "1005").printState);
    }

    @Test
    public void confirmWeighedQuantityTyped() {
        openFloor();
        Activity confirm = tableMenu("牡丹厅", R.id.btnConfirmQty, TableConfirmQtyActivity.class);
        RecyclerView foods = confirm.findViewById(R.id.listFoodView);
        // B01 has exactly one dish whose weight needs confirming.
        waitFor(() -> foods.getAdapter().getItemCount() == 1);
        confirm.findViewById(R.id.btnManualConfirm).performClick();
        Activity qty = next(confirm, PopEditorActivity.class);
        type(qty, R.id.editText, "1.8");
        qty.findViewById(R.id.btnConfirm).performClick();
        returnResult(confirm, qty);
        settle(confirm::isFinishing);
        ShopData.Line fish = server.getData().desks.get("B01").bill.line("2", "1004");
        assertEquals(1.8, fish.qty, 0.001);
        // The typed weight replaces the quantity and marks it as confirmed.
        assertTrue(fish.qtyConfirmed);
    }

    @Test
    public void confirmWeighedQuantityFromScannedBarcode() {
        // HaveUnWeightOtBcp set to Y, together with camera permission, makes manual confirm open
        // the scanner instead of the editor.
        server.getCloudState().clientSetting.addProperty("HaveUnWeightOtBcp", "Y");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        openFloor();
        Activity confirm = tableMenu("牡丹厅", R.id.btnConfirmQty, TableConfirmQtyActivity.class);
        RecyclerView foods = confirm.findViewById(R.id.listFoodView);
        waitFor(() -> foods.getAdapter().getItemCount() == 1);
        confirm.findViewById(R.id.btnManualConfirm).performClick();
        waitFor(() -> shadowOf(confirm).peekNextStartedActivity().getComponent().getClassName().equals(CaptureActivity.class.getName()));

        // A 5-digit code is refused with a toast that asks for 13 digits.
        CaptureActivity.mockPushHandleDecodeEvent(confirm, "12345", 10);
        assertEquals("条码长度应为13位", latestToast());

        // 87.00 yuan of fish at 58 a jin: 1.5 jin
        CaptureActivity.mockPushHandleDecodeEvent(confirm, "2100400087005", 10);
        // The 13-digit code brings up a confirmation box showing 87.00. Its right button accepts,
        // and the quantity becomes 87.00 ÷ 58 = 1.5.
        Activity box = next(confirm, ConfirmBoxActivity.class);
        assertTrue(((TextView) box.findViewById(R.id.tvMessage)).getText().toString().contains("87.00"));
        box.findViewById(R.id.btnRight).performClick();
        returnResult(confirm, box);
        settle(confirm::isFinishing);
        assertEquals(1.5, server.getData().desks.get("B01").bill.line("2", "1004").qty, 0.001);
    }

    /** The bill of 牡丹厅 (262.00), loaded and ready for paying, printing and discounts. */
    private TableBillActivity openBill() {
        TableBillActivity bill = tableMenu("牡丹厅", R.id.btnGetDeskPaymentInfo, TableBillActivity.class);
        // The discount button becomes enabled once the bill has loaded, and every later step
        // relies on that.
        waitFor(() -> bill.findViewById(R.id.btnDiscount).isEnabled());
        return bill;
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void viewBillAndPrintOnLocalPrinter() {
        AppConfig config = FWYZLApplication.getAppConfig();
        config.DeviceType = 6;
        config.PrintMode = 0;
        // DeviceType 6 with PrintMode 0 routes printing through ShangruiPrintActivity; the printed
        // lines are cleared first so only this print is checked.
        Printer.printed.clear();
        openFloor();
        TableBillActivity bill = openBill();
        assertEquals(4, ((ListView) bill.findViewById(R.id.listBill)).getAdapter().getCount());
        // The bill has four lines, totalling 262.00.
        assertEquals("262.00", text(bill, R.id.tvTotalPay));

        bill.findViewById(R.id.btnPrint).performClick();
        Activity print = next(bill, ShangruiPrintActivity.class);
        settle(print::isFinishing);
        String printed = String.join("\n", Printer.printed.lines());
        assertTrue(printed, printed.contains("预结单") && printed.contains("水煮鱼"));
    }

    @Test
    public void printBillOnNetworkPrinterOrNone() {
        AppConfig config = FWYZLApplication.getAppConfig();
        // PrintMode 1 with a network printer name sends the job and reports it by toast, while
        // PrintMode 2 refuses at once, so no wait is needed there.
        config.PrintMode = 1;
        config.NetPrinterName = "前台";
        openFloor();
        TableBillActivity bill = openBill();
        bill.findViewById(R.id.btnPrint).performClick();
        waitFor(() -> "已发送到网络打印机".equals(latestToast()));

        FWYZLApplication.getAppConfig().PrintMode = 2;
        bill.findViewById(R.id.btnPrint).performClick();
        assertEquals("未设置打印机", latestToast());
    }

    @Test
    public void discountBillByPercentWithinCashierLimit() {
        openFloor();
        TableBillActivity bill = openBill();
        bill.findViewById(R.id.btnDiscount).performClick();
        Activity discount = next(bill, BillDiscountActivity.class);
        // 95% of 262.00 is 248.90, a discount of 262.00 − 248.90 = 13.10. That is within the
        // logged-in cashier's limit, so no authorisation is asked, and the amount is stored on
        // B01's bill.
        type(discount, R.id.editDiscountPercent, "95");
        discount.findViewById(R.id.btnConfirm).performClick();
        returnResult(bill, discount);
        waitFor(() -> text(bill, R.id.tvTotalPay).equals("248.90"));
        assertEquals("13.10", text(bill, R.id.tvTotalDiscount));
        assertEquals(13.10, server.getData().desks.get("B01").bill.discount, 0.001);
    }

    @Test
    public void discountBillByAmountBeyondLimitWithSupervisor() {
        openFloor();
        TableBillActivity bill = openBill();
        bill.findViewById(R.id.btnDiscount).performClick();
        Activity discount = next(bill, BillDiscountActivity.class);
        // Focusing the amount field makes the dialog take an amount. A payable of 200 means 262 −
        // 200 = 62 off, which needs authorisation from cashier 0000.
        editorIn(discount.findViewById(R.id.editDiscountVal)).requestFocus();
        type(discount, R.id.editDiscountVal, "200");
        discount.findViewById(R.id.btnConfirm).performClick();
        authorise(discount, "0000");
        assertTrue(discount.isFinishing());
        returnResult(bill, discount);
        waitFor(() -> text(bill, R.id.tvTotalPay).equals("200.00"));
        assertEquals(62.0, server.getData().desks.get("B01").bill.discount, 0.001);
    }

    /** Has the authorisation dialog the discount dialog opened confirmed by the cashier. */
    private static void authorise(Activity discount, String cashier) {
        Activity auth = next(discount, BillDiscountAuthActivity.class);
        // The authoriser's number serves as both account and password.
        type(auth, R.id.editAccount, cashier);
        type(auth, R.id.editPwd, cashier);
        auth.findViewById(R.id.btnConfirm).performClick();
        settle(auth::isFinishing);
        returnResult(discount, auth);
    }

    @Test
    public void discountPercentRefusedOutOfRangeOrBelowAuthorisedLimit() {
        openFloor();
        TableBillActivity bill = openBill();
        bill.findViewById(R.id.btnDiscount).performClick();
        Activity discount = next(bill, BillDiscountActivity.class);
        type(discount, R.id.editDiscountPercent, "120");
        // 120 is refused as bad input. 80 needs authorisation, and even with 1002's approval it is
        // refused with the same toast, so the dialog stays open.
        discount.findViewById(R.id.btnConfirm).performClick();
        assertEquals("折扣输入有误", latestToast());

        ShadowToast.reset();
        type(discount, R.id.editDiscountPercent, "80");
        discount.findViewById(R.id.btnConfirm).performClick();
        authorise(discount, "1002");
        assertEquals("折扣输入有误", latestToast());
        assertFalse(discount.isFinishing());
    }

    @Test
    public void discountAmountRefusedBeyondAuthorisedLimit() {
        openFloor();
        TableBillActivity bill = openBill();
        bill.findViewById(R.id.btnDiscount).performClick();
        Activity discount = next(bill, BillDiscountActivity.class);
        editorIn(discount.findViewById(R.id.editDiscountVal)).requestFocus();
        type(discount, R.id.editDiscountVal, "200");
        discount.findViewById(R.id.btnConfirm).performClick();
        // Cashier 1002's approval does not cover an amount discount, so the dialog stays open.
        authorise(discount, "1002");
        assertEquals("没有金额折扣权限", latestToast());
        assertFalse(discount.isFinishing());
    }

    @Test
    public void discountNeedsTheCashiersRight() {
        // Logged in as 1002, the floor starts from that login's intent, and the discount button is
        // refused at once.
        LoginActivity login = typeAndLogin("1002", "1002");
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        openFloor(shadowOf(login).getNextStartedActivity());
        TableBillActivity bill = openBill();
        bill.findViewById(R.id.btnDiscount).performClick();
        assertEquals("没有折扣权限", latestToast());
    }
}
