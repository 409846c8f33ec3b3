/*
 * Drives the drawer's and the login screen's settings and records screens on Robolectric against
 * the test server from AppTestBase. Settings tests change values through the chooser and input
 * screens, leave, and then reload AppConfig from storage to check what was kept. The failed-report
 * tests share failedReportOnTheFloor: it pays table A02 in cash while ServerUrl points at an
 * unreachable port, then restores the URL and reopens the floor, which offers the stored report.
 * The web-page tests check the URL and the mcToken cookie that SaasMcActivity loads, then fetch
 * that page over HTTP with the same cookie to check what the server renders. Server data is always
 * read or changed inside a block synchronized on server.getData().
 */
package com.telvebex.fwyzl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.telvebex.fwyzl.activity.AboutActivity;
import com.telvebex.fwyzl.activity.HomeActivity;
import com.telvebex.fwyzl.activity.LoginActivity;
import com.telvebex.fwyzl.activity.OrderPayFlowActivity;
import com.telvebex.fwyzl.activity.SaasMcActivity;
import com.telvebex.fwyzl.activity.SettingActivity;
import com.telvebex.fwyzl.activity.SettingInnerActivity;
import com.telvebex.fwyzl.activity.pay.CashierDeskActivity;
import com.telvebex.fwyzl.activity.pay.PopPayCashActivity;
import com.telvebex.fwyzl.activity.pay.PopPaySubmitActivity;
import com.telvebex.fwyzl.activity.share.ConfirmBoxActivity;
import com.telvebex.fwyzl.activity.share.MessageBoxActivity;
import com.telvebex.fwyzl.activity.share.PopSendToClientFailedActivity;
import com.telvebex.fwyzl.activity.share.SettingListChooseActivity;
import com.telvebex.fwyzl.activity.share.SettingListMultiChooseActivity;
import com.telvebex.fwyzl.activity.share.SettingLocateActivity;
import com.telvebex.fwyzl.activity.share.SettingPasswordInputActivity;
import com.telvebex.fwyzl.activity.share.SettingTextInputActivity;
import com.telvebex.fwyzl.config.AppConfig;
import com.telvebex.fwyzl.saas.R;
import com.telvebex.fwyzl.view.widget.CusClearEditText;
import com.telvebex.fwyzl.view.widget.CusClearPasswordEditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import standin.ShopData;

/** The drawer's records and settings: settings, locate, statistics, about, update, log out, pay history. */
public class RecordsAndSettingsTest extends AppTestBase {

    // ---- settings ----

    @Test
    public void settingsChosenInTheAppAreKept() {
        // The general settings screen is opened from the intent the drawer item produces, not by a
        // real navigation.
        HomeActivity home = NavSteps.home();
        SettingInnerActivity settings = Robolectric.buildActivity(SettingInnerActivity.class,
                NavSteps.drawerItem(home, R.string.general)).setup().get();

        // Each setting row opens a chooser or input screen for a result, and NavSteps.runForResult
        // drives that screen. The values are only checked after the toolbar's back press has saved
        // them.
        settings.findViewById(R.id.settingPrintMode).performClick();
        NavSteps.runForResult(settings, SettingListChooseActivity.class,
                s -> NavSteps.tapRow(s, R.id.listView, s.getString(R.string.setting_use_net_printer)));
        settings.findViewById(R.id.settingNetPrintName).performClick();
        NavSteps.runForResult(settings, SettingTextInputActivity.class, s -> {
            ((CusClearEditText) s.findViewById(R.id.editText)).editor().setText("厨房打印机");
            NavSteps.tapToolbarNav(s);
        });
        settings.findViewById(R.id.settingOrderPackPrint).performClick();
        NavSteps.runForResult(settings, SettingListChooseActivity.class,
                s -> NavSteps.tapRow(s, R.id.listView, s.getString(R.string.orderpack_print_zhengtai)));
        settings.findViewById(R.id.settingSupportPayStep).performClick();
        NavSteps.runForResult(settings, SettingListChooseActivity.class,
                s -> NavSteps.tapRow(s, R.id.listView, s.getString(R.string.not_support)));
        NavSteps.tapToolbarNav(settings);

        assertTrue(settings.isFinishing());
        // Reloading from storage rather than reading the live config proves the values were
        // persisted. The network printer choice is stored as PrintMode 1, the 正泰 pack-print option
        // as "Y", and "not supported" as SupportPayStep 0.
        AppConfig stored = AppConfig.loadAppConfig(RuntimeEnvironment.getApplication());
        assertEquals(1, stored.PrintMode);
        assertEquals("厨房打印机", stored.NetPrinterName);
        assertEquals("Y", stored.OrderPackPrint);
        assertEquals(0, stored.SupportPayStep);
    }

    @Test
    public void aNetworkPrinterNeedsAName() {
        HomeActivity home = NavSteps.home();
        SettingInnerActivity settings = Robolectric.buildActivity(SettingInnerActivity.class,
                NavSteps.drawerItem(home, R.string.general)).setup().get();
        settings.findViewById(R.id.settingPrintMode).performClick();
        NavSteps.runForResult(settings, SettingListChooseActivity.class,
                s -> NavSteps.tapRow(s, R.id.listView, s.getString(R.string.setting_use_net_printer)));
        // Network printing is chosen but no printer name is given, so leaving is refused: the
        // screen stays open and shows the hint toast.
        NavSteps.tapToolbarNav(settings);

        assertFalse(settings.isFinishing());
        waitFor(() -> settings.getString(R.string.setting_net_printer_hint).equals(latestToast()));
    }

    @Test
    public void loginSettingsKeepThePasswordAndTheFlowModes() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.btnSetting).performClick();
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class,
                shadowOf(login).getNextStartedActivity()).setup().get();

        // The settings screen is reached from the login screen's settings button, before anyone
        // logs in.
        settings.findViewById(R.id.settingDogPwd).performClick();
        NavSteps.runForResult(settings, SettingPasswordInputActivity.class, s -> {
            ((CusClearPasswordEditText) s.findViewById(R.id.editText)).editor().setText("newpwd");
            NavSteps.tapToolbarNav(s);
        });
        settings.findViewById(R.id.settingBizFlowMode).performClick();
        NavSteps.runForResult(settings, SettingListMultiChooseActivity.class, s -> {
            NavSteps.tapRow(s, R.id.listView, s.getString(R.string.biz_flow_mode_kc_1));
            NavSteps.tapRow(s, R.id.listView, s.getString(R.string.biz_flow_mode_jl_1));
            // This chooser is closed with finish() rather than the toolbar. Both flow modes are
            // still stored, so ticking a row is enough to keep it.
            s.finish();
        });

        AppConfig stored = AppConfig.loadAppConfig(RuntimeEnvironment.getApplication());
        assertEquals("newpwd", stored.DogPwd);
        assertTrue(stored.KuaiCanQuickConfirmAndPay);
        assertTrue(stored.JiuLouQuickConfirmAndPay);
    }

    @Test
    public void aRoomTakenOffInLocateSettingsLeavesTheFloor() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.btnSetting).performClick();
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class,
                shadowOf(login).getNextStartedActivity()).setup().get();
        settings.findViewById(R.id.settingLocate).performClick();
        // The rooms load asynchronously, so the test waits for the right list to fill. It then
        // switches to the by-room-number category and taps the add icon on the 露台 row, which takes
        // that room off the floor.
        NavSteps.runForResult(settings, SettingLocateActivity.class, locate -> {
            RecyclerView cats = locate.findViewById(R.id.leftListView);
            RecyclerView items = locate.findViewById(R.id.rightListView);
            waitFor(() -> items.getAdapter().getItemCount() > 0);
            NavSteps.rowWithText(cats, locate.getString(R.string.by_room_no)).performClick();
            NavSteps.rowWithText(items, "露台").findViewById(R.id.imgAdd).performClick();
            NavSteps.tapToolbarNav(locate);
        });

        HomeActivity home = NavSteps.home();
        RecyclerView rooms = home.findViewById(R.id.rvRoom);
        waitFor(() -> rooms.getAdapter().getItemCount() > 0);
        // The floor's room list keeps 大厅 but drops 露台 after the locate change.
        String shown = NavSteps.texts(rooms);
        assertTrue(shown, shown.contains("大厅"));
        assertFalse(shown, shown.contains("露台"));
    }

    // ---- payment history and reports that failed to reach the shop ----

    @Test
    public void aPaymentReportThatFailedToReachTheShopIsSentAgain() throws Exception {
        PopSendToClientFailedActivity failed = failedReportOnTheFloor();
        ListView rows = failed.findViewById(R.id.listFailedOrders);
        // The row view is built straight from the adapter because the list view lays out no
        // children here. Its send button asks for confirmation, which btnRight gives.
        rows.getAdapter().getView(0, null, rows).findViewById(R.id.btnSend).performClick();
        NavSteps.runForResult(failed, ConfirmBoxActivity.class, box -> box.findViewById(R.id.btnRight).performClick());
        waitFor(() -> rows.getAdapter().getCount() == 0);

        synchronized (server.getData()) {
            // After the resend, desk A02 is settled (status 0) and exactly one payment report has
            // reached the shop.
            assertEquals(0, server.getData().desks.get("A02").status); // settled and cleared
            assertEquals(1, server.getData().payReports.size());
        }
        failed.findViewById(R.id.btnClose).performClick();
        assertTrue(failed.isFinishing());
    }

    @Test
    public void aPaymentReportThatFailedToReachTheShopIsDeleted() throws Exception {
        PopSendToClientFailedActivity failed = failedReportOnTheFloor();
        ListView rows = failed.findViewById(R.id.listFailedOrders);
        // Deleting the stored report, once confirmed, drops the row without sending it. A02 stays
        // open, and the cloud's failed-command log records the delete.
        rows.getAdapter().getView(0, null, rows).findViewById(R.id.btnDel).performClick();
        NavSteps.runForResult(failed, ConfirmBoxActivity.class, box -> box.findViewById(R.id.btnRight).performClick());
        waitFor(() -> rows.getAdapter().getCount() == 0);

        synchronized (server.getData()) {
            assertEquals(1, server.getData().desks.get("A02").status); // never settled
            assertTrue(server.getData().payReports.isEmpty());
            assertTrue(server.getCloudState().failedCommands.toString(),
                    server.getCloudState().failedCommands.toString().contains("fwyzl android delete"));
        }
    }

    @Test
    public void aReportThatCannotBeRecordedForResendingSaysWhy() throws Exception {
        PopSendToClientFailedActivity failed = failedReportOnTheFloor();
        // Only the cloud URL becomes unreachable; the shop server stays up. Recording the report
        // for resending therefore fails, and the row stays while a message box explains why.
        FWYZLApplication.getAppConfig().CloudServerUrl = unreachableUrl();   // the cloud service is out of reach
        ListView rows = failed.findViewById(R.id.listFailedOrders);
        rows.getAdapter().getView(0, null, rows).findViewById(R.id.btnSend).performClick();
        NavSteps.runForResult(failed, ConfirmBoxActivity.class, box -> box.findViewById(R.id.btnRight).performClick());
        waitFor(() -> shadowOf(failed).peekNextStartedActivity() != null);

        Intent box = shadowOf(failed).getNextStartedActivity();
        assertEquals(MessageBoxActivity.class.getName(), box.getComponent().getClassName());
        assertFalse(box.getStringExtra("message").isEmpty());
        assertEquals(1, rows.getAdapter().getCount());
    }

    @Test
    public void theFailedReportsStayOpenWhileAReportIsLeft() throws Exception {
        PopSendToClientFailedActivity failed = failedReportOnTheFloor();
        // The close button is refused while any report is left, and the screen shows the retry tip
        // instead.
        failed.findViewById(R.id.btnClose).performClick();
        assertFalse(failed.isFinishing());
        waitFor(() -> failed.getString(R.string.submit_to_client_failed_retry_tip).equals(latestToast()));
    }

    /**
     * Paid in cash at table 大厅2号 while the shop server was out of reach, so the report stayed
     * behind; the app was closed, the shop is back: the floor offers the report again.
     */
    private PopSendToClientFailedActivity failedReportOnTheFloor() throws IOException {
        CashierDeskActivity desk = NavSteps.openTheCashierDesk();
        NavSteps.tapPayway(desk, desk.getString(R.string.payway_cash));
        waitFor(() -> shadowOf(desk).peekNextStartedActivity() != null);
        Intent cashIntent = shadowOf(desk).getNextStartedActivity();
        PopPayCashActivity cash = Robolectric.buildActivity(PopPayCashActivity.class, cashIntent).setup().get();
        // Pressing 5 then 0 enters 50 in cash, the amount the payment-history test also looks for.
        cash.findViewById(R.id.btnFive).performClick();
        cash.findViewById(R.id.btnZero).performClick();
        cash.findViewById(R.id.btnPayConfirm).performClick();
        // The URL is broken after the cash screen confirms but before the desk receives its
        // result. The submit step that follows is the one that cannot reach the shop.
        FWYZLApplication.getAppConfig().ServerUrl = unreachableUrl();
        shadowOf(desk).receiveResult(cashIntent, shadowOf(cash).getResultCode(), shadowOf(cash).getResultIntent());
        waitFor(() -> shadowOf(desk).peekNextStartedActivity() != null);
        PopPaySubmitActivity submit = Robolectric.buildActivity(PopPaySubmitActivity.class,
                shadowOf(desk).getNextStartedActivity()).setup().get();
        // The delete-submit button only appears once submitting has failed, so the test waits for
        // it before checking that A02 is still unsettled.
        waitFor(() -> submit.findViewById(R.id.btnDeleteSubmit).getVisibility() == View.VISIBLE);
        synchronized (server.getData()) {
            assertEquals(1, server.getData().desks.get("A02").status); // still open, not settled
        }

        // With ServerUrl changed back, opening the floor again starts the failed-report screen at
        // once, and the test waits for its one row to load.
        FWYZLApplication.getAppConfig().ServerUrl = "";
        HomeActivity home = NavSteps.home();
        Intent failedIntent = shadowOf(home).getNextStartedActivity();
        assertEquals(PopSendToClientFailedActivity.class.getName(), failedIntent.getComponent().getClassName());
        PopSendToClientFailedActivity failed = Robolectric.buildActivity(PopSendToClientFailedActivity.class, failedIntent).setup().get();
        ListView rows = failed.findViewById(R.id.listFailedOrders);
        waitFor(() -> rows.getAdapter().getCount() == 1);
        return failed;
    }

    @Test
    public void aPaymentShowsInThePaymentHistory() {
        CashierDeskActivity desk = NavSteps.openTheCashierDesk();
        NavSteps.tapPayway(desk, desk.getString(R.string.payway_cash));
        waitFor(() -> shadowOf(desk).peekNextStartedActivity() != null);
        NavSteps.runForResult(desk, PopPayCashActivity.class, cash -> {
            cash.findViewById(R.id.btnFive).performClick();
            cash.findViewById(R.id.btnZero).performClick();
            cash.findViewById(R.id.btnPayConfirm).performClick();
        });
        waitFor(() -> shadowOf(desk).peekNextStartedActivity() != null);
        PopPaySubmitActivity submit = Robolectric.buildActivity(PopPaySubmitActivity.class,
                shadowOf(desk).getNextStartedActivity()).setup().get();
        // After a successful submit, PopPaySubmitActivity starts the next screen, and the test
        // builds the floor from that intent.
        waitFor(() -> shadowOf(submit).peekNextStartedActivity() != null);

        // back on the floor, the drawer's 支付流水
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, shadowOf(submit).getNextStartedActivity()).setup().get();
        OrderPayFlowActivity history = Robolectric.buildActivity(OrderPayFlowActivity.class,
                NavSteps.drawerItem(home, R.string.order_pay_flow)).setup().get();
        RecyclerView rows = history.findViewById(R.id.rvDetail);
        waitFor(() -> rows.getAdapter().getItemCount() > 0);
        // The history rows must name the cash payway and show the 50.00 that was entered.
        String shown = NavSteps.texts(rows);
        assertTrue(shown, shown.contains(history.getString(R.string.payway_cash)));
        assertTrue(shown, shown.contains("50.00"));
    }

    private static String unreachableUrl() throws IOException {
        // Binding to port 0 makes the system pick a free port. The socket closes when the try
        // block ends, so the returned URL points at a local port with no listener.
        try (ServerSocket closed = new ServerSocket(0)) {
            return "http://127.0.0.1:" + closed.getLocalPort();
        }
    }

    // ---- statistics, dashboard, about, update, log out, exit, avatar ----

    @Test
    public void statisticsOpenTheReportPageWithTheWaiterToken() throws IOException {
        // A settled bill of 2 x 19 = 38 is added at A01 (大厅1号) so that the report has one bill of
        // 38.00 to total.
        synchronized (server.getData()) {   // a bill settled today at 大厅1号: 2 x 19.00
            ShopData.Bill bill = new ShopData.Bill();
            ShopData.Line line = new ShopData.Line();
            line.qty = 2;
            line.price = 19;
            bill.lines.add(line);
            bill.deskNo = "A01";
            bill.paid = 38;
            bill.billNo = server.getData().nextBillNo();
            server.getData().closedBills.put(bill.billNo, bill);
        }
        // Logging in as 0000 brings a login user whose mcToken is non-empty, unlike the default
        // NavSteps.home user.
        LoginActivity login = typeAndLogin("0000", "0000");
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
        SaasMcActivity page = Robolectric.buildActivity(SaasMcActivity.class,
                NavSteps.drawerItem(home, R.string.fwyzl_summary)).setup().get();

        String url = shadowOf(webView(page)).getLastLoadedUrl();
        assertEquals(server.getUrl() + "/mc/Waiter/WaiterFwyzlAppStatistical.html", url);
        String token = FWYZLApplication.getInstance().getLoginUser().getMcToken();
        assertFalse(token.isEmpty());
        // The screen hands the token to the page as an mcToken cookie on the page's URL, not in
        // the query string.
        assertTrue(CookieManager.getInstance().getCookie(url).contains("mcToken=" + token));
        String shown = pageText(url);
        // The server renders the statistics from the token's shop: one row for 大厅1号 at 38.00 and a
        // total of one bill, 38.00.
        assertTrue(shown, shown.contains("<td>大厅1号</td><td>38.00</td>"));
        assertTrue(shown, shown.contains("<th>1单</th><th>38.00</th>"));
    }

    @Test
    public void statisticsNeedTheReportRight() {
        HomeActivity home = NavSteps.home(); // cashier 1001 may not see the cash-register report
        SaasMcActivity page = Robolectric.buildActivity(SaasMcActivity.class,
                NavSteps.drawerItem(home, R.string.fwyzl_summary)).setup().get();
        // Without the report right nothing is loaded, so the last loaded URL stays empty, and a
        // toast names the missing right.
        assertEquals("", shadowOf(webView(page)).getLastLoadedUrl());
        waitFor(() -> page.getString(R.string.no_auth_check_cash_register_report).equals(latestToast()));
    }

    @Test
    public void theOrderDashboardOpensFromTheFloor() throws IOException {
        HomeActivity home = NavSteps.home();
        home.findViewById(R.id.tvNewOrder).performClick();
        SaasMcActivity page = Robolectric.buildActivity(SaasMcActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        String url = shadowOf(webView(page)).getLastLoadedUrl();
        assertEquals(server.getUrl() + "/mc/Waiter/WaiterOrderDashboardForApp.html", url);
        assertTrue(CookieManager.getInstance().getCookie(url).contains(
                "mcToken=" + FWYZLApplication.getInstance().getLoginUser().getMcToken()));
        String waiting;
        synchronized (server.getData()) {
            // The dashboard lists the first waiting desk by name, looked up through the cloud
            // state's waiting-desk codes.
            waiting = server.getData().desks.get(server.getCloudState().waitingDesks.get(0)).name;
        }
        String shown = pageText(url);
        assertTrue(shown, shown.contains("<li>" + waiting));
    }

    @Test
    public void aLinkToAnotherSiteLeavesTheMcPageForTheBrowser() {
        HomeActivity home = NavSteps.home();
        home.findViewById(R.id.tvNewOrder).performClick();
        SaasMcActivity page = Robolectric.buildActivity(SaasMcActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        WebView view = webView(page);
        String own = server.getUrl() + "/mc/Waiter/WaiterFwyzlAppStatistical.html";
        // The web view client is called directly. A link into the same mc site loads in the web
        // view, so it becomes the last loaded URL.
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, own);
        assertEquals(own, shadowOf(view).getLastLoadedUrl());

        // A link to another host is not loaded in the web view. The last loaded URL stays the mc
        // page, and an ACTION_VIEW intent for the link is started instead.
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "https://example.org/");
        assertEquals(own, shadowOf(view).getLastLoadedUrl());
        Intent browser = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://example.org/", browser.getDataString());
    }

    @Test
    public void aboutShowsTheVersion() {
        HomeActivity home = NavSteps.home();
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class,
                NavSteps.drawerItem(home, R.string.about)).setup().get();
        assertEquals("v1.0", ((TextView) about.findViewById(R.id.tvVersion)).getText().toString());
    }

    @Test
    public void checkingForAnUpdateOffersANewerVersion() {
        synchronized (server.getData()) {
            // The cloud's app version entry is changed so that the check offers an update with
            // this title; by default the check reports no new version.
            JsonObject v = server.getCloudState().appVersion;
            v.addProperty("VerCode", 2);
            v.addProperty("CurrVerCode", 2);
            v.addProperty("Title", "发现新版本 v1.1");
        }
        HomeActivity home = NavSteps.home();
        NavSteps.tapDrawerItem(home, R.string.check_version);
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("发现新版本 v1.1", ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
        // The started intent wraps the browser intent in EXTRA_INTENT, and the download page
        // address is read from that inner intent.
        Intent browser = shadowOf(home).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https://www.vendor.example/fwyzl/download.html", browser.getDataString());
    }

    @Test
    public void checkingForAnUpdateWhenCurrentSaysSo() {
        HomeActivity home = NavSteps.home();
        NavSteps.tapDrawerItem(home, R.string.check_version);
        waitFor(() -> home.getString(R.string.no_new_version).equals(latestToast()));
    }

    @Test
    public void logoutGoesBackToLogin() {
        HomeActivity home = NavSteps.home();
        NavSteps.tapDrawerItem(home, R.string.logout);
        assertTrue(home.isFinishing());
        // The login screen is started through the application context, so its intent is recorded
        // on the application's shadow, not on home's. Logging out also clears the cashier to null.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(null, FWYZLApplication.getInstance().getLoginUser().getCashier());
    }

    @Test
    public void backTwiceOnTheFloorExits() {
        HomeActivity home = NavSteps.home();
        // The first back press only shows the press-again toast; the second one finishes the
        // floor.
        home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(home.isFinishing());
        waitFor(() -> home.getString(R.string.press_again_to_exit).equals(latestToast()));
        home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(home.isFinishing());
    }

    @Test
    public void theDrawerAvatarIsPickedAndKept() throws Exception {
        HomeActivity home = NavSteps.home();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        File picture = new File(home.getFilesDir(), "me.png");
        // A three-byte file in the app's files directory serves as the picked picture. Its content
        // is never decoded; only its path is kept.
        Files.write(picture.toPath(), new byte[]{1, 2, 3});
        home.findViewById(R.id.imgAvatar).performClick();
        Intent pick = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // The picker result is fed back by hand with the file's Uri. The app then stores the
        // file's path as AvatarUri, which is checked by reloading the config until it matches.
        shadowOf(home).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        waitFor(() -> picture.getPath().equals(
                AppConfig.loadAppConfig(RuntimeEnvironment.getApplication()).AvatarUri));
    }

    /** The page at url as the web view asks for it, with the cookies the screen set. */
    private static String pageText(String url) throws IOException {
        // The request carries the same cookies the web view would send, so the server sees the
        // mcToken. A reply other than 200 fails the test before its body is read.
        Request request = new Request.Builder().url(url).header("Cookie", CookieManager.getInstance().getCookie(url)).build();
        try (Response reply = new OkHttpClient().newCall(request).execute()) {
            assertEquals(200, reply.code());
            return reply.body().string();
        }
    }

    private static WebView webView(SaasMcActivity page) {
        // The screen adds its WebView as the first child of the container layout, so it is found
        // by position, not by id.
        return (WebView) ((ViewGroup) page.findViewById(R.id.container)).getChildAt(0);
    }
}
