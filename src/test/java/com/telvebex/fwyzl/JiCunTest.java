/*
 * Drives the stored-goods screens end to end under Robolectric against the server that AppTestBase
 * runs, then checks both the screens' toasts and the server's CloudState records. Each test
 * reaches the list through NavSteps: login, home, then the drawer item. It moves between
 * activities by building each one from the intent the shadow recorded as started. It then passes
 * that activity's result back to the caller with receiveResult. CloudState is only read while
 * holding the lock on server.getData(). NavSteps also holds the shared navigation helpers for the
 * drawer, list rows, the table grid and the cashier desk.
 */
package com.telvebex.fwyzl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.telvebex.core.component.TitleEditText;
import com.telvebex.fwyzl.activity.HomeActivity;
import com.telvebex.fwyzl.activity.TableBillActivity;
import com.telvebex.fwyzl.activity.pay.CashierDeskActivity;
import com.telvebex.fwyzl.activity.JiCunActivity;
import com.telvebex.fwyzl.activity.JiCunAddActivity;
import com.telvebex.fwyzl.activity.JiCunFlowActivity;
import com.telvebex.fwyzl.activity.share.PopEditorActivity;
import com.telvebex.fwyzl.activity.share.PopFoodSearchActivity;
import com.telvebex.fwyzl.activity.share.PopJcCreateFlowActivity;
import com.telvebex.fwyzl.activity.share.PopJiCunListActivity;
import com.telvebex.fwyzl.activity.share.PopTwoEditorActivity;
import com.telvebex.fwyzl.saas.R;
import com.telvebex.fwyzl.view.widget.CusClearEditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import app.menu.NavMenuItem;
import standin.CloudState;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/** Customers' stored goods (寄存): browse, create with a member, deposit, withdraw, delete. */
public class JiCunTest extends AppTestBase {

    @Test
    public void createDepositWithdrawAndDeleteARecord() {
        // The seeded data gives the list its rows before anything is created, so the count is
        // fixed at the start.
        JiCunActivity list = openJiCun();
        RecyclerView rows = list.findViewById(R.id.listView);
        assertEquals(2 + 1, rows.getAdapter().getItemCount()); // two records and "load more"

        // new record: member found by card search, location picked
        list.findViewById(R.id.tvAddNew).performClick();
        // getNextStartedActivity takes the intent off the shadow's queue, so it is kept here to
        // pass back to receiveResult once the add screen has finished.
        Intent addIntent = shadowOf(list).getNextStartedActivity();
        JiCunAddActivity add = Robolectric.buildActivity(JiCunAddActivity.class, addIntent).setup().get();
        add.findViewById(R.id.selMbNo).performClick();
        // The member button opens the one-field editor; after the card number comes back the
        // member lookup runs asynchronously, so the name field is polled rather than read at once.
        finishEditor(add, "13800000001");
        waitFor(() -> "张伟".equals(((TitleEditText) add.findViewById(R.id.edtCusName)).getText().toString()));
        assertEquals("13800000001", ((TitleEditText) add.findViewById(R.id.edtCusPhone)).getText().toString());
        add.findViewById(R.id.selLocNo).performClick();
        // peekNextStartedActivity polls without removing the intent, so the following
        // getNextStartedActivity still finds it.
        waitFor(() -> shadowOf(add).peekNextStartedActivity() != null);
        Intent pick = shadowOf(add).getNextStartedActivity();
        assertEquals(PopJiCunListActivity.class.getName(), pick.getComponent().getClassName());
        // selIndex 1 is the second entry of the location list; the server record checked below is
        // expected to carry location code "02" for it.
        shadowOf(add).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("selIndex", 1));
        add.findViewById(R.id.btnSave).performClick();
        // Save finishes the add screen only after the server call returns, so waiting on
        // isFinishing also waits for the record to exist.
        waitFor(add::isFinishing);
        String flowNo;
        synchronized (server.getData()) {
            // Takes whichever record the map yields first and keeps its flow number for the later
            // steps and the final delete check.
            CloudState.JcRecord made = cloud().jcRecords.values().iterator().next();
            flowNo = made.JcFlowNo;
            assertEquals("M0001", made.MbNo);
            assertEquals("02", made.JcLocNo);
        }
        // Passing the add screen's own result code and intent back to the list is what makes the
        // list start the flow screen for the new record.
        shadowOf(list).receiveResult(addIntent, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());

        // the new record opens straight on the deposit: food search, then quantity and days
        Intent flowIntent = shadowOf(list).getNextStartedActivity();
        assertEquals(flowNo, flowIntent.getStringExtra("flowNo"));
        JiCunFlowActivity flow = Robolectric.buildActivity(JiCunFlowActivity.class, flowIntent).setup().get();
        // The flow screen starts the food search by itself on opening for a new record, so no tap
        // precedes this.
        Intent searchIntent = shadowOf(flow).getNextStartedActivity();
        PopFoodSearchActivity search = Robolectric.buildActivity(PopFoodSearchActivity.class, searchIntent).setup().get();
        StickyListHeadersListView foods = search.findViewById(R.id.listViewMenu);
        // The search must wait until the menu has loaded, otherwise the code typed next matches
        // nothing.
        waitFor(() -> foods.getAdapter() != null && foods.getAdapter().getCount() > 0);
        ((EditText) search.findViewById(R.id.edtSch)).setText("4003\n");
        assertTrue(search.isFinishing());
        shadowOf(flow).receiveResult(searchIntent, Activity.RESULT_OK, shadowOf(search).getResultIntent());
        Intent qtyIntent = shadowOf(flow).getNextStartedActivity();
        PopJcCreateFlowActivity qty = Robolectric.buildActivity(PopJcCreateFlowActivity.class, qtyIntent).setup().get();
        // Deposits quantity 3 with amount 5 for 30 days; the withdrawal below takes exactly these
        // 3.
        type(qty, R.id.edtQty, "3");
        type(qty, R.id.edtAmt, "5");
        type(qty, R.id.edtDays, "30");
        qty.findViewById(R.id.btnConfirm).performClick();
        shadowOf(flow).receiveResult(qtyIntent, Activity.RESULT_OK, shadowOf(qty).getResultIntent());
        RecyclerView flowRows = flow.findViewById(R.id.listView);
        // The deposit is sent to the server asynchronously, so the flow list is polled until the
        // adapter reports two items.
        waitFor(() -> flowRows.getAdapter().getItemCount() == 2);
        assertEquals("寄存成功", latestToast());

        // withdraw all three with the row's 取出
        flowRows.measure(0, 0);
        flowRows.layout(0, 0, 1000, 4000);
        TextView withdraw = flowRows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.tvQu);
        assertEquals("取出", withdraw.getText().toString());
        withdraw.performClick();
        Intent takeIntent = shadowOf(flow).getNextStartedActivity();
        // The withdrawal editor has two fields: the first receives the quantity to take, 3, and
        // the second receives 0.
        PopTwoEditorActivity take = Robolectric.buildActivity(PopTwoEditorActivity.class, takeIntent).setup().get();
        typeIn(take, R.id.editText, "3");
        typeIn(take, R.id.editText2, "0");
        take.findViewById(R.id.btnConfirm).performClick();
        shadowOf(flow).receiveResult(takeIntent, Activity.RESULT_OK, shadowOf(take).getResultIntent());
        // The withdrawal goes to the server asynchronously; its success toast marks the point
        // where the record state can be read.
        waitFor(() -> "取出成功".equals(latestToast()));
        synchronized (server.getData()) {
            assertEquals(1, cloud().jcRecords.get(flowNo).JcState); // all taken
        }

        // back on the list: search it and delete it
        list.findViewById(R.id.tvSearch).performClick();
        ((EditText) list.findViewById(R.id.edtSch)).setText(flowNo);
        list.findViewById(R.id.tvBeginSearch).performClick();
        waitFor(() -> rows.getAdapter().getItemCount() == 2);
        rows.measure(0, 0);
        rows.layout(0, 0, 1000, 4000);
        rows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.tvDelete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        // Once the only match is deleted the count drops to zero, with no extra row left.
        waitFor(() -> rows.getAdapter().getItemCount() == 0);
        synchronized (server.getData()) {
            assertNull(cloud().jcRecords.get(flowNo));
        }
    }

    @Test
    public void cardSearchWithoutMatchSaysSo() {
        JiCunActivity list = openJiCun();
        list.findViewById(R.id.tvAddNew).performClick();
        JiCunAddActivity add = Robolectric.buildActivity(JiCunAddActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
        add.findViewById(R.id.selMbNo).performClick();
        finishEditor(add, "19999999999");
        waitFor(() -> add.getString(R.string.search_mb_failed).equals(latestToast()));
    }

    @Test
    public void withdrawingMoreThanIsLeftIsCutToTheRest() {
        JiCunFlowActivity flow = openFirstRecord();
        RecyclerView flowRows = flow.findViewById(R.id.listView);
        flowRows.measure(0, 0);
        flowRows.layout(0, 0, 1000, 4000);
        flowRows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.tvQu).performClick();
        PopTwoEditorActivity take = Robolectric.buildActivity(PopTwoEditorActivity.class, shadowOf(flow).getNextStartedActivity()).setup().get();
        typeIn(take, R.id.editText, "9");
        take.findViewById(R.id.btnConfirm).performClick();
        assertFalse(take.isFinishing());
        // The field may show the capped amount as "4.0", so ".0" is stripped before comparing.
        assertEquals("4", ((CusClearEditText) take.findViewById(R.id.editText)).editor().getText().toString().replace(".0", ""));
        assertEquals(take.getString(R.string.warn_max_val), latestToast());
    }

    @Test
    public void withdrawingNothingIsRefused() {
        JiCunFlowActivity flow = openFirstRecord();
        RecyclerView flowRows = flow.findViewById(R.id.listView);
        flowRows.measure(0, 0);
        flowRows.layout(0, 0, 1000, 4000);
        flowRows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.tvQu).performClick();
        Intent takeIntent = shadowOf(flow).getNextStartedActivity();
        PopTwoEditorActivity take = Robolectric.buildActivity(PopTwoEditorActivity.class, takeIntent).setup().get();
        typeIn(take, R.id.editText, "0");
        take.findViewById(R.id.btnConfirm).performClick();
        shadowOf(flow).receiveResult(takeIntent, Activity.RESULT_OK, shadowOf(take).getResultIntent());
        waitFor(() -> flow.getString(R.string.jc_qu_err_no_more_hint).equals(latestToast()));
        synchronized (server.getData()) {
            assertEquals(2.0, cloud().jcRecords.get("JC0001").flows.get(0).JcTkQty, 0.001);
        }
    }

    @Test
    public void aRecordWithGoodsLeftIsNotDeleted() {
        JiCunActivity list = openJiCun();
        RecyclerView rows = list.findViewById(R.id.listView);
        rows.measure(0, 0);
        rows.layout(0, 0, 1000, 4000);
        rows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.tvDelete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> "寄存单还有未取的物品，不能删除".equals(latestToast()));
        assertEquals(3, rows.getAdapter().getItemCount());
        synchronized (server.getData()) {
            assertNotNull(cloud().jcRecords.get("JC0001"));
        }
    }

    // ---- steps ----

    private CloudState cloud() {
        return server.getCloudState();
    }

    /** Login, the floor, the drawer's 寄存 item; the list once loaded. */
    private JiCunActivity openJiCun() {
        HomeActivity home = NavSteps.home();
        Intent next = NavSteps.drawerItem(home, R.string.ji_cun);
        JiCunActivity list = Robolectric.buildActivity(JiCunActivity.class, next).setup().get();
        RecyclerView rows = list.findViewById(R.id.listView);
        waitFor(() -> rows.getAdapter().getItemCount() > 0);
        return list;
    }

    /** The deposits of the first record (JC0001: 6 beers, 2 taken). */
    private JiCunFlowActivity openFirstRecord() {
        JiCunActivity list = openJiCun();
        RecyclerView rows = list.findViewById(R.id.listView);
        rows.measure(0, 0);
        rows.layout(0, 0, 1000, 4000);
        rows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.tvDetail).performClick();
        JiCunFlowActivity flow = Robolectric.buildActivity(JiCunFlowActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
        RecyclerView flowRows = flow.findViewById(R.id.listView);
        waitFor(() -> flowRows.getAdapter().getItemCount() == 2);
        return flow;
    }

    /** Types into the one-field editor the activity opened and hands its result back. */
    private static void finishEditor(Activity caller, String text) {
        Intent edit = shadowOf(caller).getNextStartedActivity();
        assertEquals(PopEditorActivity.class.getName(), edit.getComponent().getClassName());
        PopEditorActivity pop = Robolectric.buildActivity(PopEditorActivity.class, edit).setup().get();
        typeIn(pop, R.id.editText, text);
        pop.findViewById(R.id.btnConfirm).performClick();
        shadowOf(caller).receiveResult(edit, shadowOf(pop).getResultCode(), shadowOf(pop).getResultIntent());
    }

    /**
     * editor() gives the inner text field of CusClearEditText; text is set directly, without key
     * events.
     */
    private static void typeIn(Activity a, int id, String text) {
        ((CusClearEditText) a.findViewById(id)).editor().setText(text);
    }

    /**
     * Only forwards to typeIn; both names do the same thing.
     */
    private static void type(Activity a, int id, String text) {
        typeIn(a, id, text);
    }
}

/** The way to the drawer's screens: login, the table floor, the drawer. */
final class NavSteps {
    private NavSteps() {
    }

    /**
     * login() returns the intent that opens the home screen, which is then built and brought to
     * resumed.
     */
    static HomeActivity home() {
        Intent next = AppTestBase.login();
        return Robolectric.buildActivity(HomeActivity.class, next).setup().get();
    }

    /** Opens the drawer with the toolbar's menu button and taps the item titled titleId; the screen it starts. */
    static Intent drawerItem(Activity home, int titleId) {
        tapDrawerItem(home, titleId);
        AppTestBase.waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
        return shadowOf(home).getNextStartedActivity();
    }

    /**
     * Only NavMenuItem entries are matched by title, so other adapter items are skipped; a fresh
     * row view is built with getView just to hand to performItemClick, and no match throws.
     */
    static void tapDrawerItem(Activity home, int titleId) {
        tapToolbarNav(home);
        ListView menu = home.findViewById(R.id.listNavMenu);
        ListAdapter items = menu.getAdapter();
        String title = home.getString(titleId);
        for (int i = 0; i < items.getCount(); i++) {
            Object item = items.getItem(i);
            if (item instanceof NavMenuItem && title.equals(((NavMenuItem) item).title)) {
                menu.performItemClick(items.getView(i, null, menu), i, items.getItemId(i));
                return;
            }
        }
        throw new AssertionError("no drawer item " + title);
    }

    /** The toolbar's navigation button (drawer or back arrow). */
    static void tapToolbarNav(Activity activity) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton)
                toolbar.getChildAt(i).performClick();
        }
    }

    /** Taps the row of a list screen whose R.id.itemName shows label. */
    static void tapRow(Activity activity, int listId, String label) {
        ListView list = activity.findViewById(listId);
        ListAdapter items = list.getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            View row = items.getView(i, null, list);
            android.widget.TextView name = row.findViewById(R.id.itemName);
            if (name != null && label.equals(name.getText().toString())) {
                list.performItemClick(row, i, items.getItemId(i));
                return;
            }
        }
        throw new AssertionError("no row " + label);
    }

    /** Starts the screen that caller started last, runs it through act, and hands its result back. */
    static <T extends Activity> T runForResult(Activity caller, Class<T> screen, java.util.function.Consumer<T> act) {
        Intent started = shadowOf(caller).getNextStartedActivity();
        if (!screen.getName().equals(started.getComponent().getClassName()))
            throw new AssertionError("started " + started.getComponent().getClassName());
        T opened = Robolectric.buildActivity(screen, started).setup().get();
        act.accept(opened);
        if (!opened.isFinishing())
            throw new AssertionError(screen.getSimpleName() + " still open");
        shadowOf(caller).receiveResult(started, shadowOf(opened).getResultCode(), shadowOf(opened).getResultIntent());
        return opened;
    }

    /** Lays the list out and returns the row showing text. */
    static View rowWithText(RecyclerView list, String text) {
        layOut(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(text))
                return list.getChildAt(i);
        }
        throw new AssertionError("no row " + text + " in " + texts(list));
    }

    /** Every text the view shows, laid out first, joined by "|". */
    static String texts(View view) {
        layOut(view);
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString();
    }

    /**
     * Button and EditText extend TextView, so their texts are collected too; children are visited
     * in child order.
     */
    private static void collect(View view, StringBuilder out) {
        if (view instanceof android.widget.TextView)
            out.append(((android.widget.TextView) view).getText()).append('|');
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++)
                collect(group.getChildAt(i), out);
        }
    }

    /**
     * Only a RecyclerView is measured and laid out, with exact 1000 by 4000 specs; any other view
     * is left as it is.
     */
    static void layOut(View view) {
        if (view instanceof RecyclerView) {
            view.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
            view.layout(0, 0, 1000, 4000);
        }
    }

    /**
     * Waits for the grid's adapter to have cells, then clicks the tableCell view inside the first
     * cell whose texts contain the name.
     */
    static void tapTable(HomeActivity home, String name) {
        GridView grid = home.findViewById(R.id.gridTable);
        AppTestBase.waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0);
        ListAdapter tables = grid.getAdapter();
        for (int i = 0; i < tables.getCount(); i++) {
            View cell = tables.getView(i, null, grid);
            if (texts(cell).contains(name)) {
                cell.findViewById(R.id.tableCell).performClick();
                return;
            }
        }
        throw new AssertionError("no table " + name);
    }

    /** Login, table 大厅2号, its bill, pay: the cashier desk. */
    static CashierDeskActivity openTheCashierDesk() {
        HomeActivity home = home();
        tapTable(home, "大厅2号");
        home.findViewById(R.id.btnGetDeskPaymentInfo).performClick();
        TableBillActivity bill = Robolectric.buildActivity(TableBillActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        AppTestBase.waitFor(() -> bill.findViewById(R.id.btnPay).isEnabled() && shadowOf(bill).peekNextStartedActivity() == null
                && ((android.widget.ListView) bill.findViewById(R.id.listBill)).getCount() > 0);
        bill.findViewById(R.id.btnPay).performClick();
        AppTestBase.waitFor(() -> shadowOf(bill).peekNextStartedActivity() != null);
        return Robolectric.buildActivity(CashierDeskActivity.class, shadowOf(bill).getNextStartedActivity()).setup().get();
    }

    /**
     * Waits for the payway list to fill, then taps the itemContainer of the row whose texts
     * contain the name.
     */
    static void tapPayway(CashierDeskActivity desk, String name) {
        RecyclerView payways = desk.findViewById(R.id.paywayListRecycler);
        AppTestBase.waitFor(() -> payways.getAdapter() != null && payways.getAdapter().getItemCount() > 0);
        rowWithText(payways, name).findViewById(R.id.itemContainer).performClick();
    }
}
