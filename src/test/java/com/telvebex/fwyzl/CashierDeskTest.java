/*
 * End-to-end Robolectric checks of the cashier desk: each test logs in, opens table A02's bill or
 * the quick-service menu, presses Pay, taps a payway tile and drives the screen that tile starts.
 * Screens never open by themselves here. nextScreen takes the intent a screen started, open builds
 * that screen from it, and returnResult hands the finished screen's result back to its starter.
 * Settings on AppConfig and on the server's cloud state are changed at the start of a test, before
 * the screens that read them are built. The outcome is then checked against the shop server's
 * data: desk status, closed bills, coupon and card balances.
 */
package com.telvebex.fwyzl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.Manifest;
import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.MifareClassic;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.backends.pipeline.PipelineDraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.JsonObject;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.LuminanceSource;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.telvebex.core.enums.OnlinePaywayChannel;
import com.telvebex.fwyzl.activity.HomeActivity;
import com.telvebex.fwyzl.activity.LoginActivity;
import com.telvebex.fwyzl.activity.MenuKuaiCanActivity;
import com.telvebex.fwyzl.activity.TableBillActivity;
import com.telvebex.fwyzl.activity.TableBillKCActivity;
import com.telvebex.fwyzl.activity.lakala.PopPayLakalaActivity;
import com.telvebex.fwyzl.activity.lakala.RefundLakalaActivity;
import com.telvebex.fwyzl.activity.newland.PopNewlandPayActivity;
import com.telvebex.fwyzl.activity.newland.RefundNewlandActivity;
import com.telvebex.fwyzl.activity.pay.CashierDeskActivity;
import com.telvebex.fwyzl.activity.pay.PopPayBarcodeActivity;
import com.telvebex.fwyzl.activity.pay.PopPayCashActivity;
import com.telvebex.fwyzl.activity.pay.PopPayFwyzlCashActivity;
import com.telvebex.fwyzl.activity.pay.PopPayQrcodeActivity;
import com.telvebex.fwyzl.activity.pay.PopPaySaaSCouponActivity;
import com.telvebex.fwyzl.activity.pay.PopPaySaaSMbCardActivity;
import com.telvebex.fwyzl.activity.pay.PopPaySubmitActivity;
import com.telvebex.fwyzl.activity.share.CaptureActivity;
import com.telvebex.fwyzl.activity.share.ConfirmBoxActivity;
import com.telvebex.fwyzl.activity.share.MessageBoxActivity;
import com.telvebex.fwyzl.activity.share.PopInputScanActivity;
import com.telvebex.fwyzl.activity.share.PopNumbericEditorActivity;
import com.telvebex.fwyzl.activity.woyouxinxi.WoyouxinxiPrintActivity;
import com.telvebex.fwyzl.config.AppConfig;
import com.telvebex.fwyzl.saas.R;
import com.telvebex.fwyzl.view.widget.CusClearEditText;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;

import javax.imageio.ImageIO;

import app.menu.NavMenuItem;
import guard.PayGuard;
import model.TableInfo;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import standin.PayCalls;
import standin.ShopData;

/** The cashier desk: opened from a table's bill, paid, and the bill settled on the shop server. */
public class CashierDeskTest extends AppTestBase {

    /**
     * As in a new app process: a fresh event bus (screens earlier tests left open would also take
     * the camera's scan result) and no scan paid a moment ago (PayGuard's double-scan window).
     */
    @Before
    public void freshProcess() throws ReflectiveOperationException {
        // Nulling the static defaultInstance makes the next EventBus.getDefault() build a new bus.
        // Subscribers registered by activities built in earlier tests are then left on the old
        // bus. The receiver argument is null because the field is static.
        Field bus = EventBus.class.getDeclaredField("defaultInstance");
        bus.setAccessible(true);
        bus.set(null, null);
        // The static passed flag is set back to false. Otherwise a scan-pay test running right
        // after another could start inside the previous test's double-scan window and have its
        // first scan treated as the repeat.
        Field passed = PayGuard.class.getDeclaredField("passed");
        passed.setAccessible(true);
        passed.set(null, false);
    }

    /** Logs in as account, picks table A02 (open, 50.00 owed) as the floor does and opens its bill. */
    private static TableBillActivity openBill(String account) {
        // The account number is typed as both user name and password; the tests use 1001, who may
        // take payments, and 1002, who is refused at Pay.
        LoginActivity login = typeAndLogin(account, account);
        // Consumes the screen the login starts without building it, so the floor is skipped and
        // the table is chosen directly below.
        nextScreen(login);
        TableInfo table = new TableInfo();
        table.tableNo = "A02";
        table.tableName = "大厅2号";
        // The bill screen is given only a title extra, so the current table must be set on the
        // application's table manager before the screen is built; the 50.00 owed is what the
        // server holds for A02.
        FWYZLApplication.getInstance().getTableManager().setCurrTableInfo(table);
        Intent intent = new Intent(FWYZLApplication.getInstance(), TableBillActivity.class).putExtra("title", "账单");
        TableBillActivity bill = open(TableBillActivity.class, intent);
        // An enabled Pay button is taken as the sign that the bill has loaded, so callers can
        // click it at once.
        waitFor(() -> bill.findViewById(R.id.btnPay).isEnabled());
        return bill;
    }

    /** Cashier 1001 presses Pay on table A02's bill; the desk opens with its payways. */
    private static CashierDeskActivity openDesk() {
        return payFrom(openBill("1001"));
    }

    private static CashierDeskActivity payFrom(Activity bill) {
        // The desk is not built by the click; it is built from the intent the bill started, and
        // the wait below returns only once at least one payway tile exists for tapPayway to find.
        bill.findViewById(R.id.btnPay).performClick();
        CashierDeskActivity desk = open(CashierDeskActivity.class, nextScreen(bill));
        waitFor(() -> ((RecyclerView) desk.findViewById(R.id.paywayListRecycler)).getAdapter().getItemCount() > 0);
        return desk;
    }

    private static <T extends Activity> T open(Class<T> screen, Intent intent) {
        // Failing here with both class names shows a wrong screen directly, instead of a later
        // cast error or missing view; setup() takes the activity through create, start and resume
        // and makes it visible.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Waits for the screen the activity starts next and returns its intent. */
    private static Intent nextScreen(Activity activity) {
        // peek waits without taking the intent; getNext then removes it, so the next call on the
        // same activity waits for a newly started screen rather than returning this one again.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Hands a finished screen's result back to the screen that started it. */
    private static void returnResult(Activity to, Intent started, Activity from) {
        // Robolectric leaves result delivery to the test: this reads the code and data the
        // finished screen set and feeds them to the starter's onActivityResult, using the started
        // intent so the request code matches.
        shadowOf(to).receiveResult(started, shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
    }

    private static String text(Activity activity, int id) {
        // Throws ClassCastException if the id is not a TextView, and NullPointerException if the
        // screen has no such view.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The dialog's content lies inside its window, within the insets of the window's background. */
    private static void fitsItsWindow(Activity dialog) {
        // The decor view's padding is the inset of the window background, so the space left for
        // content is the window size minus both paddings on each axis.
        View window = dialog.getWindow().getDecorView();
        View content = dialog.findViewById(R.id.containerParent);
        assertTrue(content.getWidth() <= window.getWidth() - window.getPaddingLeft() - window.getPaddingRight());
        assertTrue(content.getHeight() <= window.getHeight() - window.getPaddingTop() - window.getPaddingBottom());
    }

    private static void keys(Activity pad, int... ids) {
        // Buttons are pressed in the order given; for example btnOne, btnZero, btnZero keys in
        // 100.
        for (int id : ids) {
            pad.findViewById(id).performClick();
        }
    }

    /** Taps the payway tile whose name starts with name. */
    private static void tapPayway(CashierDeskActivity desk, String name) {
        RecyclerView list = desk.findViewById(R.id.paywayListRecycler);
        // Idling the main looper first lets the RecyclerView lay out its tiles; only laid-out
        // children are searched, so a tile scrolled off screen is not found.
        shadowOf(Looper.getMainLooper()).idle();
        StringBuilder seen = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            View tile = list.getChildAt(i);
            String label = ((TextView) tile.findViewById(R.id.method_name)).getText().toString();
            seen.append(label).append(' ');
            // A prefix match lets a test name a payway without its full label; the first matching
            // tile wins.
            if (label.startsWith(name)) {
                tile.findViewById(R.id.itemContainer).performClick();
                return;
            }
        }
        // The labels collected in seen put every tile actually shown into the failure message.
        throw new AssertionError("no payway " + name + " among " + seen);
    }

    /** The desk opens the submit screen by itself once paid; the shop server settles and frees A02. */
    private void settles(CashierDeskActivity desk, String payNo, String amount) {
        // The submit screen must be built from the desk's next intent; only then does it start the
        // home screen, which is checked but not built.
        PopPaySubmitActivity submit = open(PopPaySubmitActivity.class, nextScreen(desk));
        assertEquals(HomeActivity.class.getName(), nextScreen(submit).getComponent().getClassName());
        assertEquals(submit.getString(R.string.report_pay_finish_success), text(submit, R.id.tvMessage));
        // Status 0 is the state the server holds for a freed desk.
        assertEquals(0, server.getData().desks.get("A02").status);
        // Only the first closed bill and its first payment are checked, as pairs of payway code at
        // index 0 and amount at index 1, so this suits a bill settled by a single payment.
        ShopData.Bill paid = server.getData().closedBills.values().iterator().next();
        assertEquals("A02", paid.deskNo);
        assertEquals(payNo, paid.payments.get(0)[0]);
        assertEquals(amount, paid.payments.get(0)[1]);
    }

    /** Waits until the desk lists n recorded payments and shows what is left. */
    private static void recorded(CashierDeskActivity desk, int n, String left) {
        RecyclerView flows = desk.findViewById(R.id.payflowListRecycler);
        // The remaining amount is read as a suffix because the label carries text before the
        // amount, as in deskShowsWhatIsOwed.
        waitFor(() -> text(desk, R.id.tvRemainingAmount).endsWith(left));
        shadowOf(Looper.getMainLooper()).idle();
        int rows = 0;
        for (int i = 0; i < flows.getChildCount(); i++) {
            // Only rows carrying a cancel button are counted as recorded payments; any other child
            // view is skipped.
            if (flows.getChildAt(i).findViewById(R.id.btnCancel) != null) rows++;
        }
        assertEquals(n, rows);
    }

    /** The shop pays online through the official WeChat/Alipay channel. */
    private CashierDeskActivity openDeskWithOnlinePay() {
        // The channel is set in the server's client settings before openDesk, because the settings
        // are read as the screens are built.
        server.getCloudState().clientSetting.addProperty("PaywayChannel", OnlinePaywayChannel.WxAli.getValue());
        return openDesk();
    }

    /** Lets the pay screen's query countdown run, a second at a time, until it opens its next screen. */
    private static Intent nextScreenAfterQueries(Activity pay) {
        waitFor(() -> {
            // Each round advances the clock by one second, so a countdown that posts its next
            // query a second ahead runs one step per round until the pay screen starts another
            // screen.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return shadowOf(pay).peekNextStartedActivity() != null;
        });
        return shadowOf(pay).getNextStartedActivity();
    }

    /** Taps a payment-code payway; the camera opens and reads the customer's code. */
    private static Intent scanCustomerCode(CashierDeskActivity desk, String code) {
        // With the camera permission granted beforehand, the desk goes straight to the capture
        // screen instead of asking for it.
        shadowOf(desk.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        tapPayway(desk, "微信付款码");
        Intent camera = nextScreen(desk);
        assertEquals(CaptureActivity.class.getName(), camera.getComponent().getClassName());
        // what the camera screen posts when it decodes a code (no camera here)
        CaptureActivity.mockPushHandleDecodeEvent(desk, code, camera.getIntExtra("bizCode", 2100));
        // The desk answers the decoded code by starting its pay screen; that intent is returned
        // for the caller to open.
        return nextScreen(desk);
    }

    /** Taps the payway and types a card number, phone or coupon code in the input it opens. */
    private static void typeIn(CashierDeskActivity desk, String payway, String code) {
        tapPayway(desk, payway);
        Intent inputIntent = nextScreen(desk);
        PopInputScanActivity input = open(PopInputScanActivity.class, inputIntent);
        ((CusClearEditText) input.findViewById(R.id.editText)).editor().setText(code);
        input.findViewById(R.id.btnConfirm).performClick();
        // The input screen's result is what makes the desk act on the code, for example by
        // starting the card, coupon or count screen.
        returnResult(desk, inputIntent, input);
    }

    private static void searchCard(CashierDeskActivity desk, String cardOrPhone) {
        // The tile is named by the app's own string resource, so the helper follows the label as
        // the app shows it.
        typeIn(desk, desk.getString(R.string.payway_saas_card), cardOrPhone);
    }

    /** Taps the coupon's payway, types its code and answers the count editor with the count offered. */
    private static void redeem(CashierDeskActivity desk, String payway, String code) {
        typeIn(desk, payway, code);
        Intent countIntent = nextScreen(desk);
        PopNumbericEditorActivity count = open(PopNumbericEditorActivity.class, countIntent);
        // Confirming without typing accepts the count the editor opened with.
        count.findViewById(R.id.btnConfirm).performClick();
        returnResult(desk, countIntent, count);
    }

    /** Taps the bank-card payway; the terminal's payment app takes the card and answers as it does. */
    private static void bankCard(CashierDeskActivity desk, Class<? extends Activity> screen, String app, Intent answer) {
        // Which pay screen the bank-card tile opens depends on AppConfig.DeviceType, set by the
        // caller before the desk was built.
        tapPayway(desk, desk.getString(R.string.payway_yl_card));
        Intent payIntent = nextScreen(desk);
        Activity pay = open(screen, payIntent);
        Intent terminal = nextScreen(pay);
        assertEquals(app, terminal.getComponent().getPackageName());
        // The amount is passed to the terminal's app as the string "50.0", not with two decimals
        // as the desk shows it.
        assertEquals("50.0", terminal.getStringExtra("amt"));
        // The terminal's answer goes first to the pay screen and then, through returnResult, from
        // the pay screen to the desk.
        shadowOf(pay).receiveResult(terminal, Activity.RESULT_OK, answer);
        returnResult(desk, payIntent, pay);
    }

    /** Logs in on a terminal of deviceType and opens the refund screen from the floor's side menu. */
    private static Activity refundScreen(int deviceType, int menuTitle, Class<? extends Activity> screen) {
        // DeviceType is set before login so that the home screen builds the side menu for that
        // terminal.
        FWYZLApplication.getAppConfig().DeviceType = deviceType;
        HomeActivity home = open(HomeActivity.class, login());
        Toolbar toolbar = home.findViewById(R.id.toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            // Every ImageButton in the toolbar is clicked, which opens the side menu through its
            // navigation button without needing that button's id.
            if (toolbar.getChildAt(i) instanceof ImageButton) toolbar.getChildAt(i).performClick();
        }
        ListView menu = home.findViewById(R.id.listNavMenu);
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            Object item = menu.getAdapter().getItem(i);
            // The item is matched by its title against the given string resource; if none matches
            // nothing is clicked, and nextScreen below keeps waiting.
            if (item instanceof NavMenuItem && home.getString(menuTitle).equals(((NavMenuItem) item).title)) {
                // The adapter builds a new view for the clicked position, because items may not
                // have been laid out yet.
                menu.performItemClick(menu.getAdapter().getView(i, null, menu), i, i);
            }
        }
        return open(screen, nextScreen(home));
    }

    /** Taps Refund on the only recorded bank-card payment; the terminal app refunds it. */
    private void refundsTheRecordedPayment(Activity refunds, String app) {
        RecyclerView rows = refunds.findViewById(R.id.leftListView);
        // Exactly one recorded bank-card payment is expected from the server's data before the row
        // is tapped.
        waitFor(() -> rows.getAdapter().getItemCount() == 1);
        shadowOf(Looper.getMainLooper()).idle();
        rows.getChildAt(0).findViewById(R.id.btnRefund).performClick();
        Intent terminal = nextScreen(refunds);
        assertEquals(app, terminal.getComponent().getPackageName());
        // The terminal is asked to refund by the recorded order number.
        assertEquals("LKL202405010001", terminal.getStringExtra("order_no"));
        assertEquals("200000", terminal.getStringExtra("proc_cd"));    // a card refund
        shadowOf(refunds).receiveResult(terminal, Activity.RESULT_OK, new Intent());
        // The row leaves the list once the terminal reports success, and the server is left with
        // no refund waiting.
        waitFor(() -> rows.getAdapter().getItemCount() == 0);
        assertTrue(server.getCloudState().lakalaRefunds.isEmpty());
    }

    // ---- the desk and the core: cash, submit, print ----

    @Test
    public void deskShowsWhatIsOwed() {
        CashierDeskActivity desk = openDesk();
        // The total is shown with a currency sign and two decimals, 50 as ￥50.00.
        assertEquals("￥50.00", text(desk, R.id.tvAmount));
        assertTrue(text(desk, R.id.tvRemainingAmount).endsWith("￥50.00"));
        // Submit stays hidden while nothing is paid.
        assertEquals(View.GONE, desk.findViewById(R.id.btnSubmit).getVisibility());
    }

    @Test
    public void cashierWithoutPayRightIsRefused() {
        TableBillActivity bill = openBill("1002");
        bill.findViewById(R.id.btnPay).performClick();
        // Idling lets the refusal toast be posted before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(bill.getString(R.string.no_auth_pay), latestToast());
        // No screen was started, so the desk never opened for this cashier.
        assertNull(shadowOf(bill).peekNextStartedActivity());
    }

    @Test
    public void cashWithChangeSettlesTheDesk() {
        CashierDeskActivity desk = openDesk();
        tapPayway(desk, "现金");
        Intent cashIntent = nextScreen(desk);
        PopPayCashActivity cash = open(PopPayCashActivity.class, cashIntent);
        fitsItsWindow(cash);
        // Keys 1, 0, 0 tender 100.00 on a 50.00 bill; the change shown is 100.00 − 50.00 = 50.00.
        keys(cash, R.id.btnOne, R.id.btnZero, R.id.btnZero, R.id.btnPayConfirm);
        assertEquals("50.00", text(cash, R.id.tvChange));
        returnResult(desk, cashIntent, cash);
        // The payment recorded under SCA is the 50.00 owed, not the 100.00 tendered.
        settles(desk, "SCA", "50.00");
    }

    @Test
    public void cashKeyedBackBelowTheBillIsTakenAsPartPayment() {
        CashierDeskActivity desk = openDesk();
        tapPayway(desk, "现金");
        Intent cashIntent = nextScreen(desk);
        PopPayCashActivity cash = open(PopPayCashActivity.class, cashIntent);
        // Back removes the last 0, so 100 becomes 10; 10.00 is below 50.00, so it is taken as part
        // payment and 50.00 − 10.00 = 40.00 is left, with no settling.
        keys(cash, R.id.btnOne, R.id.btnZero, R.id.btnZero, R.id.btnBack, R.id.btnPayConfirm);
        returnResult(desk, cashIntent, cash);
        recorded(desk, 1, "￥40.00");
    }

    @Test
    public void settledBillIsPrintedOnTheTerminal() {
        AppConfig config = FWYZLApplication.getAppConfig();
        // PrintMode 0 is set with the terminal type; together they make the submit screen start
        // the print screen below.
        config.DeviceType = 3;                      // a Sunmi terminal, printing on its own printer
        config.PrintMode = 0;
        // The printer's line log is cleared so that only this bill's print is checked.
        printer.LocalPrinterService.printed.clear();
        CashierDeskActivity desk = openDesk();
        tapPayway(desk, "现金");
        Intent cashIntent = nextScreen(desk);
        PopPayCashActivity cash = open(PopPayCashActivity.class, cashIntent);
        // Keys 5, 0 tender exactly 50.00, so no change is due.
        keys(cash, R.id.btnFive, R.id.btnZero, R.id.btnPayConfirm);
        returnResult(desk, cashIntent, cash);
        PopPaySubmitActivity submit = open(PopPaySubmitActivity.class, nextScreen(desk));
        Intent printIntent = nextScreen(submit);
        WoyouxinxiPrintActivity print = open(WoyouxinxiPrintActivity.class, printIntent);
        // The print screen closes itself once printing is done; its result must reach the submit
        // screen before the submit screen moves on to home.
        waitFor(print::isFinishing);
        returnResult(submit, printIntent, print);
        assertEquals(HomeActivity.class.getName(), nextScreen(submit).getComponent().getClassName());
        String printed = String.join("\n", printer.LocalPrinterService.printed.lines());
        assertTrue(printed, printed.contains("结账单") && printed.contains("宫保鸡丁") && printed.contains("50.00"));
        assertEquals(0, server.getData().desks.get("A02").status);
    }

    @Test
    public void quickServiceOrderIsSentAndPaidAtOnce() {
        // With TableManagerMode 1, login leads straight to the quick-service menu instead of the
        // floor.
        FWYZLApplication.getAppConfig().TableManagerMode = 1;      // 快餐: bills by order number, no tables
        FWYZLApplication.getAppConfig().KuaiCanQuickConfirmAndPay = true;
        MenuKuaiCanActivity menu = open(MenuKuaiCanActivity.class, nextScreen(typeAndLogin("1001", "1001")));
        RecyclerView cates = menu.findViewById(R.id.leftListView);
        RecyclerView foods = menu.findViewById(R.id.rightListView);
        waitFor(() -> foods.getAdapter().getItemCount() > 0);
        // The lists are laid out by hand to a large size so their view holders exist; position 3
        // is the drinks category.
        cates.layout(0, 0, 1000, 4000);
        cates.findViewHolderForAdapterPosition(3).itemView.performClick();     // drinks
        foods.layout(0, 0, 1000, 4000);
        foods.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.btnAdd).performClick();   // 可乐 6.00
        // The confirm button is pressed only once the order manager holds the added food.
        waitFor(() -> FWYZLApplication.getInstance().getOrderManager().checkHasOrderFood());
        menu.findViewById(R.id.tvConfirmOrderList).performClick();
        // With quick confirm and pay on, confirming the order opens the desk directly, billed at
        // 6.00.
        CashierDeskActivity desk = open(CashierDeskActivity.class, nextScreen(menu));
        waitFor(() -> ((RecyclerView) desk.findViewById(R.id.paywayListRecycler)).getAdapter().getItemCount() > 0);
        assertEquals("￥6.00", text(desk, R.id.tvAmount));
        // The flow number is read before paying, because paying clears the order held on the
        // device.
        String flowNo = FWYZLApplication.getInstance().getOrderManager().getUniqueFlowNo();
        tapPayway(desk, "现金");
        Intent cashIntent = nextScreen(desk);
        PopPayCashActivity cash = open(PopPayCashActivity.class, cashIntent);
        // Keys 1, 0 tender 10.00 against 6.00, which is enough to pay in full.
        keys(cash, R.id.btnOne, R.id.btnZero, R.id.btnPayConfirm);
        returnResult(desk, cashIntent, cash);
        PopPaySubmitActivity submit = open(PopPaySubmitActivity.class, nextScreen(desk));
        // In quick-service mode the submit screen returns to the menu rather than to home.
        assertEquals(MenuKuaiCanActivity.class.getName(), nextScreen(submit).getComponent().getClassName());
        assertTrue(server.getData().quickBills.isEmpty());
        assertEquals(flowNo, server.getData().closedBills.values().iterator().next().uniqueFlowNo);
        // The order manager holds no food afterwards; the last argument is the allowed difference
        // for the double comparison.
        assertEquals(0, FWYZLApplication.getInstance().getOrderManager().getOrderListTotalQty(), 0);
    }

    @Test
    public void shopsOwnPaymentSettlesTheDesk() {
        CashierDeskActivity desk = openDesk();
        // This tile opens its own entry screen, and its payment is recorded under SC01.
        tapPayway(desk, "挂账");
        Intent payIntent = nextScreen(desk);
        PopPayFwyzlCashActivity pay = open(PopPayFwyzlCashActivity.class, payIntent);
        // Keys 5, 0 enter exactly the 50.00 owed; any amount above that is refused, as
        // shopsOwnPaymentTakesNoMoreThanIsOwed shows.
        keys(pay, R.id.btnFive, R.id.btnZero, R.id.btnPayConfirm);
        returnResult(desk, payIntent, pay);
        settles(desk, "SC01", "50.00");
    }

    @Test
    public void stepPayStillConfirmsByItselfAfterTheScreenWentOffAndOn() {
        // With SupportPayStep on, the bill offers a separate step-pay button, and a fully paid
        // desk asks for confirmation instead of settling.
        FWYZLApplication.getAppConfig().SupportPayStep = 1;
        TableBillActivity bill = openBill("1001");
        bill.findViewById(R.id.btnPayStep).performClick();
        CashierDeskActivity desk = open(CashierDeskActivity.class, nextScreen(bill));
        waitFor(() -> ((RecyclerView) desk.findViewById(R.id.paywayListRecycler)).getAdapter().getItemCount() > 0);
        tapPayway(desk, "现金");
        Intent cashIntent = nextScreen(desk);
        PopPayCashActivity cash = open(PopPayCashActivity.class, cashIntent);
        keys(cash, R.id.btnFive, R.id.btnZero, R.id.btnPayConfirm);
        returnResult(desk, cashIntent, cash);
        Intent sureIntent = nextScreen(desk);
        assertEquals(ConfirmBoxActivity.class.getName(), sureIntent.getComponent().getClassName());
        ActivityController<ConfirmBoxActivity> sure = Robolectric.buildActivity(ConfirmBoxActivity.class, sureIntent).setup();
        // Pausing and resuming the box stands for the screen going off and on again.
        sure.pause().resume();
        // Seven simulated seconds are let run; by then the box must have closed itself with
        // RESULT_OK, even after being paused.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        assertTrue(sure.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(sure.get()).getResultCode());
    }

    // ---- online pay ----

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void qrCodePaidByTheCustomerSettlesTheDesk() throws Exception {
        CashierDeskActivity desk = openDeskWithOnlinePay();
        tapPayway(desk, "微信扫码");
        Intent qrIntent = nextScreen(desk);
        PopPayQrcodeActivity qr = open(PopPayQrcodeActivity.class, qrIntent);
        waitFor(() -> text(qr, R.id.tvTips).endsWith(")"));
        String tips = text(qr, R.id.tvTips);
        // The order number is the text between the last '(' and the closing ')'; for example a tip
        // ending in "(Q12)" gives Q12.
        String orderNo = tips.substring(tips.lastIndexOf('(') + 1, tips.length() - 1);
        // The server knows the trade as unpaid before the customer pays.
        waitFor(() -> "NOTPAY".equals(PayCalls.of(server.getCloud()).state(orderNo)));
        // the picture the screen loads is the trade's QR code
        SimpleDraweeView picture = qr.findViewById(R.id.imgQrcode);
        // The URI is read from the controller through the DraweeController accessor declared
        // below.
        Uri link = reflector(DraweeController.class, picture.getController()).getMainUri();
        String code = decodeQr(link.toString());
        waitFor(() -> picture.getHierarchy().hasImage());              // and shows it (real graphics)
        assertEquals("pay://" + link.getLastPathSegment().replace(".png", ""), code);
        assertEquals("NOTPAY", PayCalls.of(server.getCloud()).state(code.substring("pay://".length())));
        // markPaid returns null here, which this test takes as success.
        assertNull(PayCalls.of(server.getCloud()).markPaid(orderNo));    // the customer scans and pays
        Intent paidBox = nextScreenAfterQueries(qr);
        // The paid box is answered with OK, which lets the QR screen finish with its own result
        // for the desk.
        shadowOf(qr).receiveResult(paidBox, Activity.RESULT_OK, new Intent());
        returnResult(desk, qrIntent, qr);
        settles(desk, "WX", "50.00");
    }

    @ForType(PipelineDraweeController.class)
    interface DraweeController {
        Uri getMainUri();
    }

    /** Fetches the PNG at url and reads the QR code in it. */
    private static String decodeQr(String url) throws Exception {
        // try-with-resources closes the response and its body after decoding.
        try (Response reply = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute()) {
            assertEquals("image/png", reply.header("Content-Type"));
            // ImageIO.read returns null if the bytes are not an image it can read, which then
            // fails at getWidth.
            BufferedImage png = ImageIO.read(reply.body().byteStream());
            int w = png.getWidth();
            int h = png.getHeight();
            // getRGB fills one int per pixel, row by row, with a scan width of w;
            // RGBLuminanceSource turns these into brightness values for the binarizer.
            LuminanceSource pixels = new RGBLuminanceSource(w, h, png.getRGB(0, 0, w, h, null, 0, w));
            // QRCodeReader throws NotFoundException if no QR code is found, which fails the
            // calling test.
            return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(pixels))).getText();
        }
    }

    @Test
    public void customersPaymentCodeSettlesTheDesk() {
        CashierDeskActivity desk = openDeskWithOnlinePay();
        // This code's trade succeeds on the server without waiting for the customer, so the
        // screen's queries soon find it paid.
        Intent payIntent = scanCustomerCode(desk, "134567890123456789");
        PopPayBarcodeActivity pay = open(PopPayBarcodeActivity.class, payIntent);
        waitFor(() -> text(pay, R.id.tvTips).endsWith(")"));
        // The pay screen's query countdown runs until it starts the paid box.
        Intent paidBox = nextScreenAfterQueries(pay);
        shadowOf(pay).receiveResult(paidBox, Activity.RESULT_OK, new Intent());
        returnResult(desk, payIntent, pay);
        settles(desk, "WX", "50.00");
    }

    @Test
    public void codeCancelledBeforeTheCustomerConfirmsIsCheckedAgainFromTheDesk() {
        CashierDeskActivity desk = openDeskWithOnlinePay();
        // This code's trade stays in USERPAYING until markPaid is called below.
        Intent payIntent = scanCustomerCode(desk, "139900000000000001");   // the customer has to type a password
        PopPayBarcodeActivity pay = open(PopPayBarcodeActivity.class, payIntent);
        waitFor(() -> text(pay, R.id.tvTips).endsWith(")"));
        String tips = text(pay, R.id.tvTips);
        // The flow number is taken from the tips text the same way as in the QR test.
        String flowNo = tips.substring(tips.lastIndexOf('(') + 1, tips.length() - 1);
        waitFor(() -> "USERPAYING".equals(PayCalls.of(server.getCloud()).state(flowNo)));
        pay.findViewById(R.id.btnCancel).performClick();
        Intent sure = nextScreen(pay);
        assertEquals(ConfirmBoxActivity.class.getName(), sure.getComponent().getClassName());
        // Confirming the cancel box finishes the pay screen with the trade still unsettled.
        shadowOf(pay).receiveResult(sure, Activity.RESULT_OK, new Intent());
        assertTrue(pay.isFinishing());
        returnResult(desk, payIntent, pay);

        RecyclerView unfinished = desk.findViewById(R.id.unFinishedPayflowListRecycler);
        // The cancelled trade stays on the desk as one unfinished payment, and nothing is deducted
        // from what is owed.
        waitFor(() -> unfinished.getAdapter().getItemCount() == 1);
        assertTrue(text(desk, R.id.tvRemainingAmount).endsWith("￥50.00"));
        assertNull(PayCalls.of(server.getCloud()).markPaid(flowNo));       // the customer confirms later
        shadowOf(Looper.getMainLooper()).idle();
        // Checking the unfinished payment asks the server again; now that it is paid, the desk
        // settles by itself.
        unfinished.getChildAt(0).findViewById(R.id.btnCheck).performClick();
        settles(desk, "WX", "50.00");
    }

    // ---- member cards ----

    @Test
    public void memberCardPaysWithTheCodeSentByTextMessage() {
        // With this setting the card screen sends a text-message code that must be typed before
        // the card is charged.
        server.getCloudState().clientSetting.addProperty("IcCardSaleNeedSmsCode", "Y");
        CashierDeskActivity desk = openDesk();
        searchCard(desk, "8800001");
        Intent cardIntent = nextScreen(desk);
        PopPaySaaSMbCardActivity card = open(PopPaySaaSMbCardActivity.class, cardIntent);
        assertEquals("张伟", text(card, R.id.tvMbName));
        assertEquals("500.00", text(card, R.id.tvCardCurrAmount));
        // The code is read back from the server's sent messages, so the test does not depend on
        // how the code is generated.
        waitFor(() -> !server.getCloudState().smsSent.isEmpty());
        JsonObject sms = server.getCloudState().smsSent.get(0);
        assertEquals("13800000001", sms.get("Mobile").getAsString());
        ((EditText) card.findViewById(R.id.edtVerifyCode)).setText(sms.get("Code").getAsString());
        card.findViewById(R.id.btnConfirmPay).performClick();
        // The balance shown drops from 500.00 by the 50.00 owed to 450.00.
        waitFor(() -> text(card, R.id.tvCardCurrAmount).equals("450.00"));
        // A second press on the same button closes the card screen.
        card.findViewById(R.id.btnConfirmPay).performClick();   // close before the 5 s run out
        returnResult(desk, cardIntent, card);
        settles(desk, "SCD", "50.00");
        // The member's balance on the server falls by the same 50.00; the last argument is the
        // allowed difference.
        assertEquals(450.0, server.getCloudState().members.get("8800001").CardCurrAmt, 0.001);
    }

    @Test
    public void memberCardOpensWhereTheShopHasSavedNoSettings() {
        // A null client setting stands for a shop with no saved settings; the card screen must
        // still open and show the member.
        server.getCloudState().clientSetting = null;
        CashierDeskActivity desk = openDesk();
        searchCard(desk, "8800001");
        PopPaySaaSMbCardActivity card = open(PopPaySaaSMbCardActivity.class, nextScreen(desk));
        assertEquals("张伟", text(card, R.id.tvMbName));
    }

    /** The shop reads IC cards by NFC; NFC is on in the app settings and on the phone. */
    @Test
    @Config(shadows = TagConnection.class)
    public void memberCardTappedOnThePhonePays() throws ReflectiveOperationException {
        // This shop setting makes the desk read the member's card number from an IC card.
        server.getCloudState().clientSetting.addProperty("IcCardAsMagCard", true);
        FWYZLApplication.getAppConfig().SupportNFC = 0;            // settings: NFC 支持 (0 = supported)
        ShadowNfcAdapter.setNfcHardwareExists(true);              // the phone has NFC, switched on
        // Robolectric reports NFC only if both the hardware flag and the package manager feature
        // are set.
        shadowOf(FWYZLApplication.getInstance().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(NfcAdapter.getDefaultAdapter(FWYZLApplication.getInstance())).setEnabled(true);
        TableBillActivity bill = openBill("1001");
        bill.findViewById(R.id.btnPay).performClick();
        Intent deskIntent = nextScreen(bill);
        assertEquals(CashierDeskActivity.class.getName(), deskIntent.getComponent().getClassName());
        // The desk is built through its controller because newIntent, used below, is called on the
        // controller.
        ActivityController<CashierDeskActivity> controller = Robolectric.buildActivity(CashierDeskActivity.class, deskIntent).setup();
        CashierDeskActivity desk = controller.get();
        waitFor(() -> ((RecyclerView) desk.findViewById(R.id.paywayListRecycler)).getAdapter().getItemCount() > 0);

        tapPayway(desk, desk.getString(R.string.payway_nfc_card));
        ShadowNfcAdapter nfc = shadowOf(NfcAdapter.getDefaultAdapter(desk));
        // Tapping the NFC tile turns on foreground dispatch for the desk; the wait ends once the
        // adapter names the desk as its enabled activity.
        waitFor(() -> nfc.getEnabledActivity() == desk);           // the desk listens: foreground dispatch is on
        // what Android fires for a discovered tag: the dispatch's pending intent filled in with the tag
        Intent tapped = new Intent(shadowOf(nfc.getIntent()).getSavedIntent())
                .setAction(NfcAdapter.ACTION_TECH_DISCOVERED)
                .putExtra(NfcAdapter.EXTRA_TAG, memberCardTag("8800001"));
        // newIntent delivers the tag to the desk's onNewIntent, as a real tap would.
        controller.newIntent(tapped);

        // The card read from the tag opens the card screen as a typed-in card number would.
        Intent cardIntent = nextScreen(desk);
        PopPaySaaSMbCardActivity card = open(PopPaySaaSMbCardActivity.class, cardIntent);
        assertEquals("张伟", text(card, R.id.tvMbName));
        assertEquals("500.00", text(card, R.id.tvCardCurrAmount));
        // No text-message code is asked for, because IcCardSaleNeedSmsCode is not set in this
        // test.
        card.findViewById(R.id.btnConfirmPay).performClick();
        waitFor(() -> text(card, R.id.tvCardCurrAmount).equals("450.00"));
        card.findViewById(R.id.btnConfirmPay).performClick();   // close before the 5 s run out
        returnResult(desk, cardIntent, card);
        settles(desk, "SCD", "50.00");
        assertEquals(450.0, server.getCloudState().members.get("8800001").CardCurrAmt, 0.001);
    }

    /**
     * Robolectric's ShadowBasicTagTechnology.connect() only sets a flag and never tells the Tag which
     * technology is connected, so every transceive then fails with "Call connect() first!". This
     * lets connect() and close() run as on a device, through the tag's NFC service.
     */
    @Implements(className = "android.nfc.tech.BasicTagTechnology", isInAndroidSdk = false)
    public static class TagConnection {
        @RealObject
        private Object tech;

        @Implementation
        protected void connect() throws IOException {
            // @Direct calls the real method behind this shadow, so calling it from here does not
            // loop back into this shadow.
            reflector(TagTech.class, tech).connect();
        }

        @Implementation
        protected void close() throws IOException {
            reflector(TagTech.class, tech).close();
        }

        @ForType(className = "android.nfc.tech.BasicTagTechnology")
        interface TagTech {
            @Direct
            void connect() throws IOException;

            @Direct
            void close() throws IOException;
        }
    }

    /**
     * A MIFARE Classic 1K card (NfcA, SAK 0x08) as the NFC service presents it: sector 1 opens with
     * the factory key A, and its first block, block 4, holds the card number in ASCII, zero padded.
     */
    private static Tag memberCardTag(String cardNo) throws ReflectiveOperationException {
        byte[] uid = {0x11, 0x22, 0x33, 0x44};
        // The card number's ASCII bytes are padded with zeros to the 16-byte block size; "8800001"
        // fills 7 bytes and leaves 9 zero bytes.
        byte[] block4 = Arrays.copyOf(cardNo.getBytes(StandardCharsets.US_ASCII), 16);
        Class<?> service = Class.forName("android.nfc.INfcTag");
        Constructor<?> result = Class.forName("android.nfc.TransceiveResult").getConstructor(int.class, byte[].class);
        // A one-element array, so the proxy's lambda can change the authentication state between
        // calls.
        boolean[] authenticated = {false};
        // The proxy stands in for the tag's NFC service, and each method is answered by its name.
        Object reader = Proxy.newProxyInstance(service.getClassLoader(), new Class<?>[]{service}, (proxy, method, args) -> {
            switch (method.getName()) {
                case "isTagUpToDate":
                case "isPresent":
                    return true;
                case "transceive": {
                    // The command bytes sent to the card are the call's second argument.
                    byte[] cmd = (byte[]) args[1];
                    if (cmd[0] == 0x60 && cmd[1] == 4) {             // authenticate block 4 with key A
                        // Bytes 6 to 11 of the authenticate command are taken as the key and
                        // compared with MifareClassic.KEY_DEFAULT; any other key leaves the card
                        // unauthenticated.
                        authenticated[0] = Arrays.equals(Arrays.copyOfRange(cmd, 6, 12), MifareClassic.KEY_DEFAULT);
                    } else if (cmd[0] == 0x30 && cmd[1] >= 4 && cmd[1] < 8 && authenticated[0]) {   // read block
                        // Only blocks 4 to 7 of sector 1 can be read, and only after
                        // authentication; block 4 returns the card number and the others return 16
                        // zero bytes, all with status 0.
                        return result.newInstance(0, cmd[1] == 4 ? block4 : new byte[16]);
                    }
                    // A successful authenticate returns status 0 with no data; any other command,
                    // or a read before authentication, returns status 1.
                    return result.newInstance(authenticated[0] && cmd[0] == 0x60 ? 0 : 1, new byte[0]);
                }
                default:   // connect, reconnect and the timeouts succeed (0)
                    Class<?> type = method.getReturnType();
                    // Other int methods return 0, boolean methods return false and the rest return
                    // null.
                    return type == int.class ? (Object) 0 : type == boolean.class ? (Object) false : null;
            }
        });
        // The extras bundles follow the tech list order: NfcA's bundle first, then an empty one
        // for MIFARE Classic.
        Bundle nfcA = new Bundle();
        nfcA.putShort("sak", (short) 0x08);
        nfcA.putByteArray("atqa", new byte[]{0x04, 0x00});
        // TagTechnology.NFC_A = 1, MIFARE_CLASSIC = 8
        return (Tag) Tag.class.getConstructor(byte[].class, int[].class, Bundle[].class, int.class, long.class, service)
                .newInstance(uid, new int[]{1, 8}, new Bundle[]{nfcA, new Bundle()}, 1, 1L, reader);
    }

    // ---- coupons ----

    @Test
    public void meituanCouponIsConsumedAndCancelled() {
        CashierDeskActivity desk = openDesk();
        // Redeeming a 12.00 coupon leaves 50.00 − 12.00 = 38.00 owed.
        redeem(desk, "美团团购券", "MT0000000003");       // 拍黄瓜套餐券, 12.00
        recorded(desk, 1, "￥38.00");
        assertTrue(server.getCloudState().mtCoupons.get("MT0000000003").Used);
        RecyclerView flows = desk.findViewById(R.id.payflowListRecycler);
        // Cancelling the recorded coupon row gives the coupon back on the server.
        flows.getChildAt(0).findViewById(R.id.btnCancel).performClick();
        recorded(desk, 0, "￥50.00");
        assertFalse(server.getCloudState().mtCoupons.get("MT0000000003").Used);
    }

    @Test
    public void douyinTimeCardUseIsConsumedAndCancelled() {
        CashierDeskActivity desk = openDesk();
        // One use of a 30.00, five-use card is worth 30.00 ÷ 5 = 6.00, so 50.00 − 6.00 = 44.00 is
        // left; the uses on the server go from 1 to 2.
        redeem(desk, "抖音团购券", "102938475603");       // 可乐畅饮次卡: 30.00 for 5 uses, 1 used
        recorded(desk, 1, "￥44.00");
        assertEquals(2, server.getCloudState().dyCoupons.get("102938475603").TimesUsed);
        RecyclerView flows = desk.findViewById(R.id.payflowListRecycler);
        // Cancelling takes the use back, and the count returns to 1.
        flows.getChildAt(0).findViewById(R.id.btnCancel).performClick();
        recorded(desk, 0, "￥50.00");
        assertEquals(1, server.getCloudState().dyCoupons.get("102938475603").TimesUsed);
    }

    @Test
    public void storedValueCouponSettlesTheDesk() {
        CashierDeskActivity desk = openDesk();
        // Typing the coupon code opens the coupon screen, which shows that code.
        typeIn(desk, "优惠券", "CP10001");
        Intent couponIntent = nextScreen(desk);
        PopPaySaaSCouponActivity coupon = open(PopPaySaaSCouponActivity.class, couponIntent);
        assertEquals("CP10001", text(coupon, R.id.tvCpNo));
        coupon.findViewById(R.id.tvConfirm).performClick();
        returnResult(desk, couponIntent, coupon);
        settles(desk, "CP", "50.00");
        // After covering the whole 50.00 bill, the coupon's remaining value on the server is
        // 50.00.
        assertEquals(50.0, server.getCloudState().saasCoupons.get("CP10001").left(), 0.001);
    }

    // ---- bank cards on POS terminals ----

    @Test
    public void bankCardOnTheLakalaTerminalSettlesTheDesk() {
        // With DeviceType 2, the bank-card tile opens the Lakala pay screen.
        FWYZLApplication.getAppConfig().DeviceType = 2;
        CashierDeskActivity desk = openDesk();
        bankCard(desk, PopPayLakalaActivity.class, "com.lkl.cloudpos.payment",
                new Intent().putExtra("pay_tp", "0").putExtra("txndetail", "{\"systraceno\":\"000321\"}"));
        // The payment is recorded under the LKL_0 payway code.
        settles(desk, "LKL_0", "50.00");
    }

    @Test
    public void lakalaTerminalAnsweringWithoutDetailsStillSettlesTheDesk() {
        FWYZLApplication.getAppConfig().DeviceType = 2;
        CashierDeskActivity desk = openDesk();
        // The terminal answers OK with no extras at all; the desk must still settle.
        bankCard(desk, PopPayLakalaActivity.class, "com.lkl.cloudpos.payment", new Intent());
        settles(desk, "LKL_0", "50.00");
    }

    @Test
    public void lakalaDialogRecreatedBehindTheTerminalWaitsForThatPayment() {
        FWYZLApplication.getAppConfig().DeviceType = 2;
        CashierDeskActivity desk = openDesk();
        tapPayway(desk, desk.getString(R.string.payway_yl_card));
        Intent payIntent = nextScreen(desk);
        // Built through a controller so that the dialog can be recreated while the terminal's app
        // is in front.
        ActivityController<PopPayLakalaActivity> controller = Robolectric.buildActivity(PopPayLakalaActivity.class, payIntent).setup();
        Intent terminal = nextScreen(controller.get());
        controller.recreate();    // the system recreates the dialog while the terminal's app is in front
        PopPayLakalaActivity pay = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        // After recreation, the dialog does not start the terminal again; it keeps waiting for the
        // payment already under way.
        assertNull(shadowOf(pay).peekNextStartedActivity());    // the card is not charged a second time
        // The answer goes to the recreated dialog, which must accept a result for the intent its
        // earlier instance started.
        shadowOf(pay).receiveResult(terminal, Activity.RESULT_OK,
                new Intent().putExtra("pay_tp", "0").putExtra("txndetail", "{\"systraceno\":\"000321\"}"));
        returnResult(desk, payIntent, pay);
        settles(desk, "LKL_0", "50.00");
    }

    @Test
    public void bankCardOnTheNewlandTerminalSettlesTheDesk() {
        // With DeviceType 5, the bank-card tile opens the Newland pay screen; its payment is
        // recorded under the same LKL_0 code.
        FWYZLApplication.getAppConfig().DeviceType = 5;
        CashierDeskActivity desk = openDesk();
        bankCard(desk, PopNewlandPayActivity.class, "com.newland.caishen",
                new Intent().putExtra("txndetail", "{\"systraceno\":\"000322\"}"));
        settles(desk, "LKL_0", "50.00");
    }

    @Test
    public void lakalaRefundFromTheSideMenu() {
        // Device type 2 and the Lakala menu entry lead to the Lakala refund screen.
        Activity refunds = refundScreen(2, R.string.menu_lakala, RefundLakalaActivity.class);
        refundsTheRecordedPayment(refunds, "com.lkl.cloudpos.payment");
    }

    @Test
    public void lakalaRefundIsMarkedDoneWhenTheScreenWasRecreatedMeanwhile() {
        Activity refunds = refundScreen(2, R.string.menu_lakala, RefundLakalaActivity.class);
        RecyclerView rows = refunds.findViewById(R.id.leftListView);
        waitFor(() -> rows.getAdapter().getItemCount() == 1);
        shadowOf(Looper.getMainLooper()).idle();
        rows.getChildAt(0).findViewById(R.id.btnRefund).performClick();
        Intent terminal = nextScreen(refunds);
        // the system recreates the screen while the terminal's app is in front
        Bundle state = new Bundle();
        // Saving the state and building a new activity from it stands for the system recreating
        // the screen.
        new Instrumentation().callActivityOnSaveInstanceState(refunds, state);
        Activity recreated = Robolectric.buildActivity(RefundLakalaActivity.class, refunds.getIntent()).setup(state).get();
        RecyclerView shown = recreated.findViewById(R.id.leftListView);
        waitFor(() -> shown.getAdapter().getItemCount() == 1);
        // The terminal's answer reaches the new instance, which must still mark the refund done.
        shadowOf(recreated).receiveResult(terminal, Activity.RESULT_OK, new Intent());
        waitFor(() -> shown.getAdapter().getItemCount() == 0);
        assertTrue(server.getCloudState().lakalaRefunds.isEmpty());
    }

    @Test
    public void newlandRefundFromTheSideMenu() {
        // Device type 5 and the Newland refund entry lead to the Newland refund screen.
        Activity refunds = refundScreen(5, R.string.menu_newland_refund, RefundNewlandActivity.class);
        refundsTheRecordedPayment(refunds, "com.newland.caishen");
    }

    // ---- what the desk refuses ----

    @Test
    public void cashNeedsTheAmountReceived() {
        CashierDeskActivity desk = openDesk();
        tapPayway(desk, "现金");
        PopPayCashActivity cash = open(PopPayCashActivity.class, nextScreen(desk));
        // Confirming with nothing entered is refused with the nHint toast, and the screen stays
        // open.
        keys(cash, R.id.btnPayConfirm);
        assertEquals(cash.getString(R.string.nHint), latestToast());
        assertFalse(cash.isFinishing());
    }

    @Test
    public void cashIsTakenOnlyOncePerBill() {
        CashierDeskActivity desk = openDesk();
        tapPayway(desk, "现金");
        Intent cashIntent = nextScreen(desk);
        PopPayCashActivity cash = open(PopPayCashActivity.class, cashIntent);
        // Keys 2, 0 pay 20.00, leaving 30.00 owed.
        keys(cash, R.id.btnTwo, R.id.btnZero, R.id.btnPayConfirm);
        returnResult(desk, cashIntent, cash);
        recorded(desk, 1, "￥30.00");
        // A second tap on the cash tile is refused with a toast, and no cash screen opens.
        tapPayway(desk, "现金");
        waitFor(() -> desk.getString(R.string.payway_cash_used).equals(latestToast()));
        assertNull(shadowOf(desk).peekNextStartedActivity());
    }

    @Test
    public void shopsOwnPaymentTakesNoMoreThanIsOwed() {
        CashierDeskActivity desk = openDesk();
        tapPayway(desk, "挂账");
        PopPayFwyzlCashActivity pay = open(PopPayFwyzlCashActivity.class, nextScreen(desk));
        // Keys 6, 0 enter 60.00, more than the 50.00 owed, so it is refused and the screen stays
        // open.
        keys(pay, R.id.btnSix, R.id.btnZero, R.id.btnPayConfirm);
        assertEquals(pay.getString(R.string.fwyzl_cash_too_many), latestToast());
        assertFalse(pay.isFinishing());
    }

    @Test
    public void aCodeReadTwiceAtOnceIsPaidOnce() {
        CashierDeskActivity desk = openDeskWithOnlinePay();
        Intent payIntent = scanCustomerCode(desk, "134567890123456789");
        assertEquals(PopPayBarcodeActivity.class.getName(), payIntent.getComponent().getClassName());
        // The same code arrives again at once, with the bizCode 2100.
        CaptureActivity.mockPushHandleDecodeEvent(desk, "134567890123456789", 2100);
        shadowOf(Looper.getMainLooper()).idle();
        // No second pay screen is started for the repeated code.
        assertNull(shadowOf(desk).peekNextStartedActivity());
    }

    @Test
    public void wrongTextMessageCodeIsRefused() {
        server.getCloudState().clientSetting.addProperty("IcCardSaleNeedSmsCode", "Y");
        CashierDeskActivity desk = openDesk();
        // The card is searched by the phone number that the other tests see on member 8800001's
        // text message.
        searchCard(desk, "13800000001");
        PopPaySaaSMbCardActivity card = open(PopPaySaaSMbCardActivity.class, nextScreen(desk));
        waitFor(() -> !server.getCloudState().smsSent.isEmpty());
        String sent = server.getCloudState().smsSent.get(0).get("Code").getAsString();
        ((EditText) card.findViewById(R.id.edtVerifyCode)).setText(sent.equals("000000") ? "111111" : "000000");
        card.findViewById(R.id.btnConfirmPay).performClick();
        assertEquals(card.getString(R.string.verify_code_not_same), latestToast());
        // The refused code leaves the member's balance at 500.00.
        assertEquals(500.0, server.getCloudState().members.get("8800001").CardCurrAmt, 0.001);
    }

    @Test
    public void cardWithNothingLeftIsRefused() {
        CashierDeskActivity desk = openDesk();
        // Card 8800003 has no balance left, so confirming is refused with a toast.
        searchCard(desk, "8800003");
        PopPaySaaSMbCardActivity card = open(PopPaySaaSMbCardActivity.class, nextScreen(desk));
        card.findViewById(R.id.btnConfirmPay).performClick();
        assertEquals(card.getString(R.string.card_curr_amt_zero_tip), latestToast());
    }

    @Test
    public void spentCouponIsRefused() {
        CashierDeskActivity desk = openDesk();
        typeIn(desk, "美团团购券", "MT0000000004");      // 啤酒代金券, already used
        // A spent coupon is refused with a message box before any count editor opens.
        Intent box = nextScreen(desk);
        assertEquals(MessageBoxActivity.class.getName(), box.getComponent().getClassName());
        // The message shown is the server's text, passed as the message extra.
        assertEquals("券已使用", box.getStringExtra("message"));
    }
}
