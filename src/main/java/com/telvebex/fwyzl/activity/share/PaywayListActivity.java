/*
 * Presents the payment-method picker for one bill and routes each picked method to its own payment
 * screen. onCreate stores the total and flow numbers from the launching intent in the shared
 * BillManager and loads the used coupons of both coupon presenters. It then adds the fixed base
 * rows and asks the client-setting presenter for the configured channels, whose rows are appended
 * when its callback arrives. A tap goes through checkAndSubmitPayway (amount check, then an
 * optional server check) and then dispatchPayway. Scans, card lookups, NFC reads and sub-screen
 * results come back through onActivityResult, the CaptureEvent subscriber or presenter callbacks.
 * After each coupon change the used-coupon lists are copied into BillManager before both lists are
 * redrawn, because the rows read their tips from it.
 */
package com.telvebex.fwyzl.activity.share;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.telvebex.core.domain.FwyzlPosMbCard;
import com.telvebex.core.domain.FwyzlSearchInfo;
import com.telvebex.core.domain.MenuClientSetting;
import com.telvebex.core.domain.coupon.CouponItem;
import com.telvebex.core.domain.coupon.CouponType;
import com.telvebex.core.domain.coupon.DouyinCouponItem;
import com.telvebex.core.domain.coupon.MeituanCouponItem;
import com.telvebex.core.enums.PayChannelType;
import com.telvebex.core.enums.Payway;
import com.telvebex.fwyzl.activity.lakala.PayLakalaActivity;
import com.telvebex.fwyzl.activity.newland.NewlandPayActivity;
import com.telvebex.fwyzl.activity.pay.PayBarcodeActivity;
import com.telvebex.fwyzl.activity.pay.PayCSWxCardActivity;
import com.telvebex.fwyzl.activity.pay.PayCashActivity;
import com.telvebex.fwyzl.activity.pay.PayDyCouponActivity;
import com.telvebex.fwyzl.activity.pay.PayMolingActivity;
import com.telvebex.fwyzl.activity.pay.PayMtCouponActivity;
import com.telvebex.fwyzl.activity.pay.PayQrcodeActivity;
import com.telvebex.fwyzl.activity.pay.PaySaaSMbCardActivity;
import com.telvebex.fwyzl.activity.pay.PayZeroActivity;
import com.telvebex.fwyzl.config.DebugConfig;
import com.telvebex.fwyzl.event.CaptureEvent;
import com.telvebex.fwyzl.model.DouyinPrepareResponse;
import com.telvebex.fwyzl.model.DouyinVerifyResponse;
import com.telvebex.fwyzl.model.MeituanCouponConsume;
import com.telvebex.fwyzl.model.MeituanCouponPrepare;
import com.telvebex.fwyzl.model.PaywayItem;
import com.telvebex.fwyzl.saas.R;

import couponcontract.DouyinCouponCallback;
import couponcontract.CouponCallback;
import coupon.CouponPresenter;
import couponcontract.MeituanCouponService;
import clientsetting.ClientSettingCallback;
import clientsetting.ClientSettingPresenter;
import e1.TradeNoGenerator;
import payresult.PayCheckResult;
import cardpresenter.CardPayPresenterImpl;
import httpcallback.CheckPayInfoCallback;
import couponimpl.CouponPresenterImpl;
import couponpresenter.MeituanCouponPresenterImpl;
import util.DateUtils;
import util.StringUtils;
import cashier.ClientSettingPresenterImpl;
import adapter.ConsumedCouponAdapter;
import app.adapter.PaywayAdapter;
import t1.BillManager;
import order.PayFlowManager;
import util.JsonUtil;
import cardcontract.CardPayPresenter;
import cardcontract.CardPayView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import telvebex.model.system.Action;

/**
 * The activity is the callback target for every presenter it creates. The coupon presenters report
 * cancels here, the client-setting presenter reports the loaded setting, and the card presenter
 * reports search results; the NFC base class reports card reads through onReadCardIdSuccess.
 */
public class PaywayListActivity extends BaseNfcActivity implements DouyinCouponCallback, CouponCallback, ClientSettingCallback, CardPayView {

    /**
     * These values are read once in readIntentExtras or onCreate and passed on unchanged to every
     * payment screen started from here. prtBillCount defaults to 1 when the extra is missing, and
     * tableNo is made non-null in onCreate.
     */
    private int prtBillCount;
    private String tableNo, uniqueFlowNo, posFlowNo, foods;
    /**
     * Holds the rows in display order. The adapter is given this same list, so an add is only
     * drawn after refreshPaywayList runs. It is a raw list whose entries are always PaywayItem.
     */
    private List paywayItems;
    private PaywayAdapter paywayAdapter;
    /**
     * Shows the used coupons of both kinds in one list and is refilled by refreshConsumedCoupons.
     */
    private ConsumedCouponAdapter<CouponItem> consumedCouponAdapter;


    /**
     * Starts this screen for a result, so context must be an Activity: the cast fails with
     * ClassCastException otherwise. The extra keys used here must match the ones readIntentExtras
     * reads. totalAmount stays a string and is stored in BillManager as given.
     */
    public static void actionStartForResult(Context context, String totalAmount, String uniqueFlowNo,
                                            String posFlowNo, int prtBillCount, String foods, int requestCode) {

        Intent internet = new Intent(context, PaywayListActivity.class);
        internet.putExtra("totalPay", totalAmount);
        internet.putExtra("uniqueFlowNo", uniqueFlowNo);
        internet.putExtra("posFlowNo", posFlowNo);
        internet.putExtra("prtBillCount", prtBillCount);
        internet.putExtra("foods", foods);
        ((Activity) context).startActivityForResult(internet, requestCode);
    }


    /**
     * Back always goes through confirmExit, which either shows the used-coupon check or finishes.
     * Returning false also keeps the toolbar listener in onCreate from calling confirmExit a
     * second time.
     */
    @Override
    protected boolean handleBack() {
        confirmExit();
        return false;
    }


    /**
     * Sorts sub-screen results by request code: 10 is the typed card number, 11 and 12 are the MT
     * and DY coupon screens, 13 is the used-coupon exit check, 15 is the NFC prompt, 17 is the
     * Moling screen and 18 is the card picker. Only RESULT_OK is acted on, except for 13, where
     * any other result closes the screen.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 10) {
            if (resultCode == Activity.RESULT_OK) {
                // The editor returns the typed text under "val". Blank input is dropped, so no
                // empty search reaches searchCard.
                String cardId = data.getStringExtra("val");
                if (!StringUtils.isNullOrTrimEmpty(cardId)) {
                    onSaasCardInputted(cardId);
                }
            }
        } else if (requestCode == 11) {
            if (resultCode == Activity.RESULT_OK) {
                // Coupons may have been used on the coupon screen, so the saved list is copied
                // into BillManager before either list is redrawn. The MT row tip reads its total
                // from BillManager at bind time.
                syncMtCouponsToBill();
                refreshConsumedCoupons();
                refreshPaywayList();
            }
        } else if (requestCode == 12) {
            if (resultCode == Activity.RESULT_OK) {
                // Same order as for request 11: the DY list goes into BillManager first so the DY
                // row tip shows the new total.
                syncDyCouponsToBill();
                refreshConsumedCoupons();
                refreshPaywayList();
            }
        } else if (requestCode == 13) { // 使用了优惠券
            if (resultCode == Activity.RESULT_OK) {
                // Used coupons were found on exit. RESULT_OK keeps the screen open and tells the
                // user to cancel those coupons first.
                showMessageBox(getString(R.string.coupon_used_need_cancel_tip), true);
            } else {
                finish();
            }
        } else if (requestCode == 15) { // 打开NFC
            if (resultCode == Activity.RESULT_OK) {
                // The user agreed to turn NFC on, so the system NFC settings are opened.
                openNfcSettings();
            }
        } else if (requestCode == 17) { // 抹零
            if (resultCode == Activity.RESULT_OK) {
                // Only the list is redrawn. The "SC0" row tip reads the Moling amount from
                // BillManager, so rebinding shows the new value.
                refreshPaywayList();
            }
        } else if (requestCode == 18) {
            if (resultCode == Activity.RESULT_OK) {
                // The picker returns a position in searchCardInfos, which the search that opened
                // it filled.
                int index = PopListBaseActivity.getSelectedIndex(data);
                onCardSelected(index);
            }
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Call order matters. readIntentExtras must run before the total text is shown, and both
        // coupon presenters must exist before the sync calls, which use them without a null check.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payway_list);
        // Puts the total into BillManager, where the total text view reads it below. The toolbar
        // title then depends on whether the order context is paid in steps.
        readIntentExtras();
        (PayFlowManager.getDefaultManager().getOrCreateOrderPayContext().StepPay
                ? initToolbar(getString(R.string.choose_payway_step_pay))
                : initToolbar(getString(R.string.choose_payway2)))
                .setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // handleBack has already run confirmExit and returns false, so the inner
                // confirmExit call is not reached.
                if (handleBack()) {
                    confirmExit();
                }
            }
        });
        // Clears the shared order pay list before any payment for this bill is made from this
        // screen.
        BillManager.getDefaultManager().clearOrderPayList();
        final TextView tvTotalAmount = findViewById(R.id.tvTotalAmount);
        tvTotalAmount.setText(BillManager.getDefaultManager().getBillTotalAmountString());
        // Registers for the CaptureEvent that carries scan results; onDestroy unregisters it.
        EventBus.getDefault().register(this);

        // NFC is set up only when the config allows it and the device is one of the listed kinds.
        // applyClientSetting separately requires nfcSupported before it adds the NFC row.
        if (getAppConfig().supportNfcFunc() &&
                (getAppConfig().isShangMiDevice() || getAppConfig().isMobile()
                        || getAppConfig().isShangruiDevice() || getAppConfig().isiPosDevice())) {
            initNfc(getAppConfig());
        }
        // Takes the table number from the current table, or in KuaiCan mode from the order
        // manager. notNullString then turns a missing number into a non-null string, so later
        // screens never receive null.
        if (application.getTableManager().getCurrTableInfo() != null) {
            tableNo = application.getTableManager().getCurrTableNo();
        } else if (getAppConfig().isKuaiCanMode()) {
            tableNo = application.getOrderManager().getTableNo();
        }
        tableNo = StringUtils.notNullString(tableNo);
        // Each presenter loads the used-coupon list saved for this DogNo, and that list is copied
        // into BillManager right away. Coupons used before this screen opened are therefore
        // already counted.
        initMeituanPresenter();
        syncMtCouponsToBill();
        initDouyinPresenter();
        syncDyCouponsToBill();
        initConsumedList();
        refreshConsumedCoupons();
        // Created just before the adapter so the adapter shares it. addBasePayways must come after
        // the adapter because it ends with refreshPaywayList, which uses paywayAdapter.
        paywayItems = new ArrayList();
        paywayAdapter = new PaywayAdapter(this, paywayItems,
                new PaywayAdapter.PaywaySelectListener() {
                    @Override
                    public void onPaywaySelected(PaywayItem item) {
                        checkAndSubmitPayway(item);
                    }

                    // Gives each row its side text. The "MT" and "DY" rows show their coupon
                    // totals and the "SC0" row shows the Moling amount, all read from BillManager
                    // each time a row is bound; any other row gets the empty string.
                    public String setPaywayTip(PaywayItem paywayItem) {
                        if (paywayItem.getPayNo().equals("MT")) {
                            return StringUtils.notNullString(BillManager.getDefaultManager().getMtCouponTotalAmtShortString());
                        } else if (paywayItem.getPayNo().equals("DY")) {
                            return StringUtils.notNullString(BillManager.getDefaultManager().getDyCouponTotalAmtShortString());
                        } else if (paywayItem.getPayNo().equals("SC0")) {
                            return StringUtils.notNullString(BillManager.getDefaultManager().getMolingAmtShortString());
                        }
                        return StringUtils.emptyString();
                    }
                });
        final RecyclerView recyclerView = findViewById(R.id.listViewPayway);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(paywayAdapter);
        // Base rows go in first. The channel rows follow only when the callback for
        // loadClientSetting arrives, so until then the list shows the base rows alone.
        addBasePayways();
        initClientPresenter();
        loadClientSetting();
        // Runs only in debug setups and simulates a card read.
        mockNfcReadIfDebug();
    }


    @Override
    public void onDestroy() {
        // EventBus is unregistered first so no CaptureEvent reaches a finishing activity. Each
        // presenter is then released; the card presenter exists only if a typed card search
        // created it.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
        destroyMeituanPresenter();
        destroyDouyinPresenter();
        releaseNfc();
        destroyClientPresenter();
        destroyCardPresenter();
    }


    // 取消抖音券回调
    @Override
    public void cancelDyCouponCallback(final String dogNo, final String verifyId,
                                       final String certificateId, final List<DouyinCouponItem> usedCoupons,
                                       final boolean success, final String message,
                                       final boolean isCheckOut, final int requestCode) {
        // A failed cancel only shows the message. On success the refresh is posted to the UI
        // thread with runOnUiThread.
        if (success == false) {
            showMessageBox(message, true);
            return;
        }
        runOnUiThread(() -> refreshAfterDouyinCancel());
    }


    // 取消美团券回调
    @Override
    public void cancelMtCouponCallback(final String dogNo, final String couponCode,
                                       List<MeituanCouponItem> usedCoupons, final boolean success,
                                       final String message, final boolean isCheckOut,
                                       final int requestCode, final Object extra) {
        // Handled the same way as the DY cancel: a failure shows the message, and success syncs
        // and redraws on the UI thread.
        if (success == false) {
            showMessageBox(message, true);
            return;
        }
        runOnUiThread(() -> refreshAfterMeituanCancel());
    }


    // 获取客户端配置回调
    @Override
    public void getClientSettingCallback(final boolean success, final String message, final boolean forCoupon,
                                         final int tag, final MenuClientSetting setting, final HashMap<String, Object> customData) {
        // Only success and setting are used; the other callback arguments are ignored here.
        runOnUiThread(() -> onClientSettingLoaded(success, setting));
    }


    @Subscribe
    public void onEventMainThread(final CaptureEvent event) {
        // The scan screen is closed and the reference dropped, so the event does not keep holding
        // that screen.
        if (event.captureActivity != null) {
            event.captureActivity.finish();
            event.captureActivity = null;
        }
        // An empty scan result means nothing was read and is ignored.
        if (StringUtils.isNullOrTrimEmpty(event.result)) {
            return;
        }
        final int requestCode = event.requestCode;
        // Only 2100 is handled; it is the request code every scan started in dispatchPayway uses.
        // extraData carries the picked PaywayItem as JSON, written by JsonUtil.toJson when the
        // scan began. If it cannot be read back, a toast says the scan was not handled.
        if (2100 == requestCode) {
            PaywayItem item = JsonUtil.fromJson(event.extraData, PaywayItem.class);
            if (item != null) {
                handleScanResult(item, requestCode, event.result);
            } else {
                showLongOrShortToast(getString(R.string.scan_unhandle));
            }
        }
    }


    @Override
    public void onReadCardIdSuccess(String cardId) {
        // The id is stored in a field because startNfcCardPay reads it from there. The pay step is
        // posted to the UI thread, which allows the read to be reported from another thread.
        this.cardId = cardId;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                startNfcCardPay();
            }
        });
    }


    @Override
    public void searchCardInfoCallback(final boolean success, final String message, final List<FwyzlSearchInfo> list) {
        // Handed to the UI thread because the result shows toasts or opens screens.
        runOnUiThread(() -> onSearchCardResult(success, message, list));
    }


    private void onSearchCardResult(boolean success, String message, List<FwyzlSearchInfo> list) {
        // Closes the spinner that searchCard opened; this happens on every outcome.
        hideLoading();
        if (success == false) {
            showLongOrShortToast(message);
        } else {
            if (list == null || list.isEmpty()) { // 查询不到会员卡信息
                showLongOrShortToast(getString(R.string.search_mb_failed));
            } else {
                // Kept so onCardSelected can map the picker's index back to a card id.
                searchCardInfos = list;
                // With exactly one match the card pays at once. With several, the picker opens
                // under request 18 and the choice comes back through onActivityResult.
                if (list.size() == 1) { // 只有一张会员卡
                    String cardId = list.get(0).CardID;
                    startSaasCardPay(cardId);
                } else { // 有多张会员卡
                    PopMbCardListActivity.actionStartForResult(this, getString(R.string.choose),
                            (List) list, true, 18); // the picker reads the rows back from JSON as FwyzlSearchCardInfo
                }
            }
        }
    }


    @Override
    public void batchCancelDyCouponCallback(String dogNo, List<String> verifyIds,
                                            List<String> certificateIds, List<DouyinCouponItem> usedCoupons,
                                            boolean success, String message, boolean isCheckOut,
                                            int requestCode, Object extra) {
    }


    @Override
    public void consumeDyCouponCallback(final DouyinVerifyResponse verify, final String dogNo,
                                        final List<String> certsId, final String useCount,
                                        final List<DouyinCouponItem> usedCoupons, final List<DouyinCouponItem> consumedCoupons,
                                        final String extInfo, final boolean success, final String message,
                                        final boolean isCheckOut, final int requestCode) {
    }


    @Override
    public void consumeMtCouponCallback(final MeituanCouponConsume consume, final String dogNo,
                                        final String couponCode, final String count, final List<MeituanCouponItem> couponItems,
                                        final List<MeituanCouponItem> usedCoupons, final String extInfo,
                                        final boolean success, final String message, final boolean isCheckOut,
                                        final int requestCode) {
    }


    @Override
    public void getCardInfoSuccess(FwyzlPosMbCard card, int taskFlag) {
    }


    @Override
    public void getCardInfoFailed(String message, int taskFlag) {
    }


    @Override
    public void doCardSAndSubmitOrderPackFailed(String message, String order, int taskFlag) {
    }


    @Override
    public void doCardSAndSubmitOrderPackSuccess(FwyzlPosMbCard card, int taskFlag) {
    }


    @Override
    public void getDyCouponInfoCallback(DouyinPrepareResponse prepare, String dogNo, String code,
                                        String url, boolean success, String message) {
    }


    @Override
    public void getMtCouponInfoCallback(MeituanCouponPrepare prepare, String dogNo,
                                        String couponCode, boolean success, String message) {
    }


    @Override
    public void payByCardCallback(boolean success, String message, FwyzlPosMbCard card, String pkeyId) {
    }


    @Override
    public void payByCardEndCallback(boolean success, String message, FwyzlPosMbCard card) {
    }


    @Override
    public void showTip(String message) {
        // Messages from the presenters are shown as toasts.
        showLongOrShortToast(message);
    }


    /**
     * BillManager is updated before the redraw because the DY row tip reads its total from there
     * at bind time.
     */
    private void refreshAfterDouyinCancel() {
        syncDyCouponsToBill();
        refreshPaywayList();
        refreshConsumedCoupons();
    }


    /**
     * Same order as refreshAfterDouyinCancel, for the MT list.
     */
    private void refreshAfterMeituanCancel() {
        syncMtCouponsToBill();
        refreshPaywayList();
        refreshConsumedCoupons();
    }


    private void onClientSettingLoaded(boolean success, MenuClientSetting setting) {
        // Closes the spinner opened in loadClientSetting. On failure no NFC or channel rows are
        // added, so only the base rows remain.
        hideLoading();
        if (success) {
            applyClientSetting(setting);
        }
    }


    /**
     * Merges the used coupons of both kinds into one list for the consumed view, MT coupons first
     * and DY coupons after. A presenter that was never created adds nothing.
     */
    private void refreshConsumedCoupons() {
        List list = new ArrayList();
        if (meituanCouponPresenter != null) {
            List<MeituanCouponItem> meituanList = meituanCouponPresenter.getUsedCouponList(getAppConfig().DogNo);
            for (MeituanCouponItem item : meituanList) {
                // couponType is set here because the cancel and delete handlers in
                // initConsumedList branch on it. The DY branch there also casts to
                // DouyinCouponItem on the strength of this tag.
                item.couponType = CouponType.Meituan;
            }
            list.addAll(meituanList);
        }
        if (douyinCouponPresenter != null) {
            List<DouyinCouponItem> douyinList = douyinCouponPresenter.getUsedCouponList(getAppConfig().DogNo);
            for (DouyinCouponItem item : douyinList) {
                item.couponType = CouponType.Douyin;
            }
            list.addAll(douyinList);
        }
        consumedCouponAdapter.updateDatasource(list);
        consumedCouponAdapter.notifyDataSetChanged();
    }


    /**
     * Builds the rows that do not depend on the client setting. It adds a card-terminal row for
     * either supported device type and a terminal scan row when that pay type is on. It then adds
     * the member-card, optional coupon and card-search rows when backEnabled is set, or a single
     * member-card row otherwise.
     */
    private void addBasePayways() {
        PaywayItem item;

        // The two device checks exclude each other. Both card rows and the terminal scan row share
        // payNo "LKL_0", so dispatchPayway tells them apart by Payway, not by payNo.
        if (getAppConfig().isLakalaDevice()) {
            item = new PaywayItem();
            item.setName(getString(R.string.payway_yl_card));
            item.setRemark(getString(R.string.payway_yl_card_remark));
            item.setPayway(Payway.YinLianCard);
            item.setIconResourceId(R.drawable.pay_iccard);
            item.setPayNo("LKL_0");
            item.setPayChannelType(PayChannelType.Unknown);
            paywayItems.add(item);
        } else if (getAppConfig().isXindaluDevice()) {
            item = new PaywayItem();
            item.setName(getString(R.string.payway_yl_card));
            item.setRemark(getString(R.string.payway_yl_card_remark));
            item.setPayway(Payway.XindaluYinLianCard);
            item.setIconResourceId(R.drawable.pay_iccard);
            item.setPayNo("LKL_0");
            item.setPayChannelType(PayChannelType.Unknown);
            paywayItems.add(item);
        }
        if (getAppConfig().useLakalaPayType()) {
            item = new PaywayItem();
            item.setName(getString(R.string.payway_lakala_scan));
            item.setRemark(getString(R.string.payway_lakala_scan_remark));
            item.setPayway(Payway.LakalaScan);
            item.setIconResourceId(R.drawable.pay_device);
            item.setPayNo("LKL_0");
            item.setPayChannelType(PayChannelType.Unknown);
            paywayItems.add(item);
        }
        // Both branches add a row with payNo "MC" but give it a different Payway. dispatchPayway
        // sends those two Payway values to different card screens.
        if (backEnabled) {
            {
                item = new PaywayItem();
                item.setName(getString(R.string.payway_saas_card));
                item.setRemark(getString(R.string.payway_saas_card_remark));
                item.setPayway(Payway.YccySaaSCard);
                item.setIconResourceId(R.drawable.pay_mbcard);
                item.setPayNo("MC");
                item.setPayChannelType(PayChannelType.Unknown);
                paywayItems.add(item);
                // The MT and DY rows exist only when this check passes. Without them the coupon
                // screens under requests 11 and 12 cannot be opened from this list.
                if (PayCheckResult.supportMtDyCoupon()) { // 支持美团抖音营销券使用
                    item = new PaywayItem();
                    item.setName(getString(R.string.mt_coupon_payway));
                    item.setRemark(getString(R.string.mt_coupon_payway));
                    item.setPayway(Payway.MeituanCoupon);
                    item.setIconResourceId(R.drawable.logo_meituan);
                    item.setPayNo("MT");
                    item.setPayChannelType(PayChannelType.Unknown);
                    paywayItems.add(item);
                    item = new PaywayItem();
                    item.setName(getString(R.string.dy_coupon_payway));
                    item.setRemark(getString(R.string.dy_coupon_payway));
                    item.setPayway(Payway.DouyinCoupon);
                    item.setIconResourceId(R.drawable.logo_douyin);
                    item.setPayNo("DY");
                    item.setPayChannelType(PayChannelType.Unknown);
                    paywayItems.add(item);
                }
                // "SCD" is also the payNo of the NFC row and of the card-pay and zero-pay launches
                // for cards that were searched or read.
                item = new PaywayItem();
                item.setName(getString(R.string.payway_search_card));
                item.setRemark(getString(R.string.payway_search_card_remark));
                item.setPayway(Payway.SearchSaaSCard);
                item.setIconResourceId(R.drawable.pay_iccard);
                item.setPayNo("SCD");
                item.setPayChannelType(PayChannelType.Unknown);
                paywayItems.add(item);
            }
        } else {
            item = new PaywayItem();
            item.setName(getString(R.string.payway_cs_wx_card));
            item.setRemark(getString(R.string.payway_cs_wx_card_remark));
            item.setPayway(Payway.YccyCSWxCard);
            item.setIconResourceId(R.drawable.pay_mbcard);
            item.setPayNo("MC");
            item.setPayChannelType(PayChannelType.Unknown);
            paywayItems.add(item);
        }
        // Draws the base rows at once, before the client setting arrives.
        refreshPaywayList();
    }


    private void addNfcCardPayway() {
        // Built like the base rows. Tapping it runs checkNfcAndRead instead of opening a pay
        // screen.
        PaywayItem item = new PaywayItem();
        item.setName(getString(R.string.payway_nfc_card));
        item.setRemark(getString(R.string.payway_nfc_card_remark));
        item.setPayway(Payway.YcIcCard);
        item.setIconResourceId(R.drawable.pay_nfc);
        item.setPayNo("SCD");
        item.setPayChannelType(PayChannelType.Unknown);
        // The entry goes at position 2, or at the end when fewer than two entries are in the
        // list. In SaaS mode the base list always has two (MC, then MT/DY or
        // SCD). This runs from the client-setting callback, after addBasePayways, so the NFC entry
        // sits among the base entries and ahead of every channel entry.
        paywayItems.add(Math.min(2, paywayItems.size()), item);
        refreshPaywayList();
    }


    /**
     * Appends the rows for the configured channels. Cash comes first when enabled; then the first
     * channel check that matches in the else-if chain adds its rows, so at most one channel
     * appears. When the terminal pay type is on, no channel rows are added and only cash can be.
     */
    private void addChannelPayways(MenuClientSetting clientSetting) {
        PaywayItem item;

        // Cash is added before any channel row, so it always sits directly after the base and NFC
        // rows.
        if (clientSetting.isSupportFwzlCashPay()) {
            item = new PaywayItem();
            item.setName(getString(R.string.payway_cash));
            item.setRemark(getString(R.string.payway_cash_remark));
            item.setPayway(Payway.Cash);
            item.setIconResourceId(R.drawable.pay_cash);
            item.setPayNo("SCA");
            item.setPayChannelType(PayChannelType.Unknown);
            paywayItems.add(item);
        }
        // Adds four rows: a QR-code row and a barcode row for "ALI", then the same pair for "WX".
        // Each pair shares its payNo and channel type and differs only in Payway.
        if (clientSetting.isWxAliChannel()) {
            if (getAppConfig().useLakalaPayType() == false) {
                item = new PaywayItem();
                item.setName(getString(R.string.payway_ali_qrcode));
                item.setRemark(getString(R.string.payway_qrcode_remark));
                item.setPayway(Payway.AliQrcode);
                item.setIconResourceId(R.drawable.pay_qrcode_ali);
                item.setPayNo("ALI");
                item.setPayChannelType(PayChannelType.OfficialAli);
                paywayItems.add(item);
                item = new PaywayItem();
                item.setName(getString(R.string.payway_ali_barcode));
                item.setRemark(getString(R.string.payway_barcode_remark));
                item.setPayway(Payway.AliBarcode);
                item.setIconResourceId(R.drawable.pay_scan_ali);
                item.setPayNo("ALI");
                item.setPayChannelType(PayChannelType.OfficialAli);
                paywayItems.add(item);
                item = new PaywayItem();
                item.setName(getString(R.string.payway_wx_qrcode));
                item.setRemark(getString(R.string.payway_qrcode_remark));
                item.setPayway(Payway.WxQrcode);
                item.setIconResourceId(R.drawable.pay_qrcode_wx);
                item.setPayNo("WX");
                item.setPayChannelType(PayChannelType.OfficialWx);
                paywayItems.add(item);
                item = new PaywayItem();
                item.setName(getString(R.string.payway_wx_barcode));
                item.setRemark(getString(R.string.payway_barcode_remark));
                item.setPayway(Payway.WxBarcode);
                item.setIconResourceId(R.drawable.pay_scan_wx);
                item.setPayNo("WX");
                item.setPayChannelType(PayChannelType.OfficialWx);
                paywayItems.add(item);
            }
        } else if (clientSetting.isDlbChannel()) {
            if (getAppConfig().useLakalaPayType() == false) {
                item = new PaywayItem();
                item.setName(getString(R.string.payway_dlb_qrcode));
                item.setRemark(getString(R.string.payway_qrcode_remark));
                item.setPayway(Payway.DlbQrcode);
                item.setIconResourceId(R.drawable.pay_qrcode_ali_wx);
                item.setPayNo("DLB");
                item.setPayChannelType(PayChannelType.ThirdMix);
                paywayItems.add(item);
                item = new PaywayItem();
                item.setName(getString(R.string.payway_dlb_barcode));
                item.setRemark(getString(R.string.payway_barcode_remark));
                item.setPayway(Payway.DlbBarcode);
                item.setIconResourceId(R.drawable.pay_scan_wx_ali);
                item.setPayNo("DLB");
                item.setPayChannelType(PayChannelType.ThirdMix);
                paywayItems.add(item);
            }
        } else if (clientSetting.isSaobeiChannel()) {
            if (getAppConfig().useLakalaPayType() == false) {
                item = new PaywayItem();
                item.setName(getString(R.string.payway_saobei_wx_qrcode));
                item.setRemark(getString(R.string.payway_qrcode_remark));
                item.setPayway(Payway.LCSBWxQrcode);
                item.setIconResourceId(R.drawable.pay_qrcode_wx);
                item.setPayNo("LcSb");
                item.setPayChannelType(PayChannelType.ThirdWx);
                paywayItems.add(item);
                item = new PaywayItem();
                item.setName(getString(R.string.payway_saobei_ali_qrcode));
                item.setRemark(getString(R.string.payway_qrcode_remark));
                item.setPayway(Payway.LCSBAliQrcode);
                item.setIconResourceId(R.drawable.pay_qrcode_ali);
                item.setPayNo("LcSb");
                item.setPayChannelType(PayChannelType.ThirdAli);
                paywayItems.add(item);
                item = new PaywayItem();
                item.setName(getString(R.string.payway_saobei_barcode));
                item.setRemark(getString(R.string.payway_barcode_remark));
                item.setPayway(Payway.LCSBBarcode);
                item.setIconResourceId(R.drawable.pay_scan_wx_ali);
                item.setPayNo("LcSb");
                item.setPayChannelType(PayChannelType.ThirdMix);
                paywayItems.add(item);
            }
        } else if (clientSetting.isLeshuaChannel()) {
            if (getAppConfig().useLakalaPayType() == false) {
                item = new PaywayItem();
                item.setName(getString(R.string.payway_leshua_wx_qrcode));
                item.setRemark(getString(R.string.payway_qrcode_remark));
                item.setPayway(Payway.LeshuaWxQrcode);
                item.setIconResourceId(R.drawable.pay_qrcode_wx);
                item.setPayNo("LS");
                item.setPayChannelType(PayChannelType.ThirdWx);
                paywayItems.add(item);
                item = new PaywayItem();
                item.setName(getString(R.string.payway_leshua_ali_qrcode));
                item.setRemark(getString(R.string.payway_qrcode_remark));
                item.setPayway(Payway.LeshuaAliQrcode);
                item.setIconResourceId(R.drawable.pay_qrcode_ali);
                item.setPayNo("LS");
                item.setPayChannelType(PayChannelType.ThirdAli);
                paywayItems.add(item);
                item = new PaywayItem();
                item.setName(getString(R.string.payway_leshua_barcode));
                item.setRemark(getString(R.string.payway_barcode_remark));
                item.setPayway(Payway.LeshuaBarcode);
                item.setIconResourceId(R.drawable.pay_scan_wx_ali);
                item.setPayNo("LS");
                item.setPayChannelType(PayChannelType.ThirdMix);
                paywayItems.add(item);
            }
        } else if (clientSetting.isSxfChannel()) {
            if (getAppConfig().useLakalaPayType() == false) {
                item = new PaywayItem();
                item.setName(getString(R.string.payway_sxf_wx_qrcode));
                item.setRemark(getString(R.string.payway_qrcode_remark));
                item.setPayway(Payway.SxfWxQrcode);
                item.setIconResourceId(R.drawable.pay_qrcode_wx);
                item.setPayNo("SXF");
                item.setPayChannelType(PayChannelType.ThirdWx);
                paywayItems.add(item);
                item = new PaywayItem();
                item.setName(getString(R.string.payway_sxf_ali_qrcode));
                item.setRemark(getString(R.string.payway_qrcode_remark));
                item.setPayway(Payway.SxfAliQrcode);
                item.setIconResourceId(R.drawable.pay_qrcode_ali);
                item.setPayNo("SXF");
                item.setPayChannelType(PayChannelType.ThirdAli);
                paywayItems.add(item);
                item = new PaywayItem();
                item.setName(getString(R.string.payway_sxf_barcode));
                item.setRemark(getString(R.string.payway_barcode_remark));
                item.setPayway(Payway.SxfBarcode);
                item.setIconResourceId(R.drawable.pay_scan_wx_ali);
                item.setPayNo("SXF");
                item.setPayChannelType(PayChannelType.ThirdMix);
                paywayItems.add(item);
            }
        } else if (clientSetting.isPangdingChannel()) {
            if (getAppConfig().useLakalaPayType() == false) {
                item = new PaywayItem();
                item.setName(getString(R.string.payway_pd_qrcode));
                item.setRemark(getString(R.string.payway_qrcode_remark));
                item.setPayway(Payway.PdQrcode);
                item.setIconResourceId(R.drawable.pay_qrcode_ali_wx);
                item.setPayNo("PD");
                item.setPayChannelType(PayChannelType.ThirdMix);
                paywayItems.add(item);
            }
        } else if (clientSetting.isCSRCBankChannel()) {
            if (getAppConfig().useLakalaPayType() == false) {
                // 二维码交易
                item = new PaywayItem();
                item.setName(getString(R.string.payway_csrcbank_qrcode));
                item.setRemark(getString(R.string.payway_qrcode_remark));
                item.setPayway(Payway.CSRCBankQrcode);
                item.setIconResourceId(R.drawable.pay_qrcode_ali_wx);
                item.setPayNo("CSRC");
                item.setPayChannelType(PayChannelType.ThirdMix);
                paywayItems.add(item);
                // 被扫交易
                item = new PaywayItem();
                item.setName(getString(R.string.payway_csrcbank_barcode));
                item.setRemark(getString(R.string.payway_barcode_remark));
                item.setPayway(Payway.CSRCBankBarcode);
                item.setIconResourceId(R.drawable.pay_scan_wx_ali);
                item.setPayNo("CSRC");
                item.setPayChannelType(PayChannelType.ThirdMix);
                paywayItems.add(item);
            }
        }
        // Redraws once after all rows have been added.
        refreshPaywayList();
    }


    /**
     * Runs from the client-setting callback, after the base rows. The NFC row is inserted before
     * the channel rows are appended, and that order is what keeps those rows after it.
     * checkNfcState then checks the device's NFC state.
     */
    private void applyClientSetting(MenuClientSetting clientSetting) {
        if (clientSetting.isIcCardAsMagCard() && nfcSupported) {
            addNfcCardPayway();
            checkNfcState(); // 判断NFC设备功能状态
        }
        addChannelPayways(clientSetting);
    }


    private void mockNfcReadIfDebug() {
        // Skipped unless the debug flag is on.
        if (!DebugConfig.MockNfcRead) {
            return;
        }
        // The Handler is created during onCreate on the main thread, so the simulated read runs
        // there 1000 ms later, as if a card had been presented.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                onReadCardIdSuccess(DebugConfig.MockNfcReadCardId);
            }
        }, 1000);
    }


    /**
     * Opens the flow for a picked row. The MT, DY and Moling rows open their screens for a result
     * (11, 12, 17) whatever has been paid. Every other row first checks whether the bill is
     * already paid enough and, if so, offers a zero-amount submit under that row's payNo instead.
     */
    private void dispatchPayway(final PaywayItem item) {
        if (item.getPayway() == Payway.MeituanCoupon) { // 选择美团优惠券
            PayMtCouponActivity.actionStartForResult(this, getAppConfig().DogNo, tableNo,
                    uniqueFlowNo, prtBillCount, 11);
        } else if (item.getPayway() == Payway.DouyinCoupon) { // 选择抖音营销券
            PayDyCouponActivity.actionStartForResult(this, getAppConfig().DogNo, tableNo,
                    uniqueFlowNo, prtBillCount, 12);
        } else if (item.getPayway() == Payway.Moling) { // 抹零
            PayMolingActivity.actionStartForResult(this, getAppConfig().DogNo, 17);
        } else {
            // Example: if coupons already cover the total and cash is tapped, the dialog appears,
            // and confirm opens the zero-pay screen with "SCA"; cancel does nothing.
            if (BillManager.getDefaultManager().isPaidEnough()) { // 已付足时提交0元支付
                showDialog(this, getString(R.string.message),
                        getString(R.string.pay_zero_submit),
                        getString(com.sunmi.paylib.R.string.confirm), getString(com.sunmi.paylib.R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            @Override // 按下"确定"按钮
                            public void onClick(DialogInterface dialog, int arg1) {
                                startZeroPay(item.getPayNo());
                            }
                        }, null);
            } else {
                // QR-code rows open the QR screen straight away with the row's name, payNo and
                // channel type; no scan is started on this side.
                if (item.getPayway() == Payway.AliQrcode || item.getPayway() == Payway.WxQrcode
                        || item.getPayway() == Payway.LCSBAliQrcode || item.getPayway() == Payway.LeshuaAliQrcode
                        || item.getPayway() == Payway.SxfAliQrcode || item.getPayway() == Payway.LCSBWxQrcode
                        || item.getPayway() == Payway.LeshuaWxQrcode || item.getPayway() == Payway.SxfWxQrcode
                        || item.getPayway() == Payway.DlbQrcode || item.getPayway() == Payway.PdQrcode
                        || item.getPayway() == Payway.CSRCBankQrcode) {
                    PayQrcodeActivity.actionStart(PaywayListActivity.this, item.getName(),
                            tableNo, uniqueFlowNo, prtBillCount, item.getPayNo(), foods,
                            item.getPayChannelType());
                } else if (item.getPayway() == Payway.AliBarcode || item.getPayway() == Payway.DlbBarcode
                        || item.getPayway() == Payway.LCSBBarcode || item.getPayway() == Payway.LeshuaBarcode
                        || item.getPayway() == Payway.SxfBarcode || item.getPayway() == Payway.WxBarcode
                        || item.getPayway() == Payway.CSRCBankBarcode) {
                    // The debug flag pushes a fixed code through the same CaptureEvent path a real
                    // scan would use.
                    if (DebugConfig.MockBarcodeScan) {
                        CaptureActivity.mockPushHandleDecodeEvent(this, DebugConfig.MockBarcodeDynamicId, 2100, JsonUtil.toJson(item));
                    } else {
                        // The scanner title shows the row remark and the amount still due. For
                        // example, remark "Scan", label "Total" and amount "12.00" give
                        // "Scan(Total 12.00)".
                        final String ruleDene = String.format(Locale.CHINA, "%s(%s %s)", item.getRemark(), getString(R.string.total_pay), BillManager.getDefaultManager().getLeftShouldPayAmtString());
                        // The camera permission is checked before the scanner opens. The scan
                        // comes back as a CaptureEvent with code 2100 and this row as JSON, and
                        // onEventMainThread passes it on to handleScanResult.
                        checkPermissionByXX(Manifest.permission.CAMERA, this, new Action() {
                            @Override
                            public void doAction() {
                                CaptureActivity.actionStart(PaywayListActivity.this,
                                        ruleDene, 2100, JsonUtil.toJson(item));
                            }
                        });
                    }
                } else if (item.getPayway() == Payway.YccyCSWxCard) {
                    // The member-card code is scanned through the same 2100 path. The debug flag
                    // skips scanning and opens the card screen with a fixed id.
                    if (DebugConfig.MockYccyCSWxCardScan) {
                        PayCSWxCardActivity.actionStart(this, item.getName(), tableNo,
                                DebugConfig.MockYccyCSWxCardId,
                                uniqueFlowNo, prtBillCount, item.getPayNo());
                    } else {
                        final String title = String.format(Locale.CHINA, "%s(%s %s)", item.getRemark(),
                                getString(R.string.total_pay),
                                BillManager.getDefaultManager().getLeftShouldPayAmtString());
                        checkPermissionByXX(Manifest.permission.CAMERA, this, new Action() {
                            @Override
                            public void doAction() {
                                CaptureActivity.actionStart(PaywayListActivity.this, title,
                                        2100, JsonUtil.toJson(item));
                            }
                        });
                    }
                } else if (item.getPayway() == Payway.YccySaaSCard) {
                    if (DebugConfig.MockYccySaaSWxCardScan) {
                        PaySaaSMbCardActivity.actionStart(this, item.getName(), tableNo,
                                DebugConfig.MockYccySaaSWxCardId,
                                uniqueFlowNo, prtBillCount, item.getPayNo());
                    } else {
                        final String title = String.format(Locale.CHINA, "%s(%s %s)", item.getRemark(),
                                getString(R.string.total_pay),
                                BillManager.getDefaultManager().getLeftShouldPayAmtString());
                        checkPermissionByXX(Manifest.permission.CAMERA, this, new Action() {
                            @Override
                            public void doAction() {
                                CaptureActivity.actionStart(PaywayListActivity.this, title,
                                        2100, JsonUtil.toJson(item));
                            }
                        });
                    }
                } else if (item.getPayway() == Payway.YinLianCard) {
                    // The device type is checked again here; on any other device only a hint is
                    // shown. The same terminal screen serves the card row, which passes "0", and
                    // the scan row, which passes "1".
                    if (getAppConfig().isLakalaDevice()) {
                        PayLakalaActivity.actionStart(this, item.getName(), tableNo, "0", uniqueFlowNo, prtBillCount);
                    } else {
                        showToastOrMsgBox(R.string.device_type_choose_hint2);
                    }
                } else if (item.getPayway() == Payway.XindaluYinLianCard) {
                    if (getAppConfig().isXindaluDevice()) {
                        NewlandPayActivity.actionStart(this, item.getName(), tableNo, "0", uniqueFlowNo, prtBillCount);
                    } else {
                        showToastOrMsgBox(R.string.device_type_choose_hint2);
                    }
                } else if (item.getPayway() == Payway.LakalaScan) {
                    if (getAppConfig().isLakalaDevice()) {
                        PayLakalaActivity.actionStart(this, item.getName(), tableNo, "1", uniqueFlowNo, prtBillCount);
                    } else {
                        showToastOrMsgBox(R.string.device_type_choose_hint2);
                    }
                } else if (item.getPayway() == Payway.Cash) { // 现金支付
                    PayCashActivity.actionStart(this, item.getName(), tableNo,
                            uniqueFlowNo, prtBillCount, item.getPayNo());
                } else if (item.getPayway() == Payway.YcIcCard) { // NFC读卡
                    // This row opens no screen: it starts an NFC read, and a read card arrives in
                    // onReadCardIdSuccess.
                    checkNfcAndRead();
                } else if (item.getPayway() == Payway.SearchSaaSCard) {
                    // Opens a text editor for the card number under request 10. Its result goes to
                    // onSaasCardInputted and from there to a card search.
                    PopEditorActivity.actionStartForResult(PaywayListActivity.this,
                            item.getRemark(), getString(R.string.search_mb_hint), StringUtils.emptyString(), StringUtils.emptyString(), null, "string", 10);
                }
            }
        }
    }


    /**
     * Receives the scanned code as cardId and checks the paid-enough state again against the bill
     * as it is at scan time. Only the two member-card rows and the barcode rows are handled; any
     * other row is ignored.
     */
    private void handleScanResult(final PaywayItem item, final int requestCode, final String cardId) {
        if (BillManager.getDefaultManager().isPaidEnough()) {
            showDialog(this, getString(R.string.message),
                    getString(R.string.pay_zero_submit),
                    getString(com.sunmi.paylib.R.string.confirm), getString(com.sunmi.paylib.R.string.cancel),
                    new DialogInterface.OnClickListener() {
                        @Override // 按下"确定"按钮
                        public void onClick(DialogInterface dialog, int arg1) {
                            startZeroPay(item.getPayNo());
                        }
                    }, null);
        } else {
            // For member-card rows the scanned code is passed on as the card id.
            if (item.getPayway() == Payway.YccyCSWxCard) {
                PayCSWxCardActivity.actionStart(this, item.getName(), tableNo, cardId,
                        uniqueFlowNo, prtBillCount, item.getPayNo());
            } else if (item.getPayway() == Payway.YccySaaSCard) {
                PaySaaSMbCardActivity.actionStart(this, item.getName(), tableNo, cardId,
                        uniqueFlowNo, prtBillCount, item.getPayNo());
            } else if (item.getPayway() == Payway.AliBarcode || item.getPayway() == Payway.DlbBarcode
                    || item.getPayway() == Payway.LCSBBarcode || item.getPayway() == Payway.LeshuaBarcode
                    || item.getPayway() == Payway.SxfBarcode || item.getPayway() == Payway.WxBarcode
                    || item.getPayway() == Payway.CSRCBankBarcode) {
                // For barcode rows the scanned code is passed to the barcode screen together with
                // the row's payNo and channel type.
                PayBarcodeActivity.actionStart(this, item.getName(), tableNo, cardId,
                        uniqueFlowNo, prtBillCount, item.getPayNo(), item.getPayChannelType());
            }
        }
    }


    private void onCardSelected(int selectItemIndex) {
        // selectItemIndex must fall within the last search list; the picker offers only those
        // rows.
        String cardId = searchCardInfos.get(selectItemIndex).CardID;
        startSaasCardPay(cardId);
    }


    private void startSaasCardPay(String cardId) {
        // A searched card always pays under "SCD" with the SaaS member-card title, whatever row
        // led here.
        PaySaaSMbCardActivity.actionStart(this,
                getString(R.string.payway_saas_card), tableNo, cardId,
                uniqueFlowNo, prtBillCount, "SCD");
    }


    /**
     * A typed card number is searched first rather than paid directly. The card presenter is
     * created on first use, before searchCard needs it.
     */
    private void onSaasCardInputted(String cardId) {
        if (BillManager.getDefaultManager().isPaidEnough()) {
            showDialog(this, getString(R.string.message),
                    getString(R.string.pay_zero_submit),
                    getString(com.sunmi.paylib.R.string.confirm), getString(com.sunmi.paylib.R.string.cancel),
                    new DialogInterface.OnClickListener() {
                        @Override // 按下"确定"按钮
                        public void onClick(DialogInterface dialog, int arg1) {
                            startZeroPay("SCD");
                        }
                    }, null);
        } else {
            initCardPresenter();
            searchCard(cardId);
        }
    }


    private void startNfcCardPay() {
        // Uses the cardId field set by onReadCardIdSuccess.
        if (BillManager.getDefaultManager().isPaidEnough()) {
            showDialog(this, getString(R.string.message),
                    getString(R.string.pay_zero_submit),
                    getString(com.sunmi.paylib.R.string.confirm), getString(com.sunmi.paylib.R.string.cancel),
                    new DialogInterface.OnClickListener() {
                        @Override // 按下"确定"按钮
                        public void onClick(DialogInterface dialog, int arg1) {
                            startZeroPay("SCD");
                        }
                    }, null);
        } else {
            // Outside backEnabled mode, paying with an NFC card is not offered and only a toast is
            // shown.
            if (backEnabled) {
                PaySaaSMbCardActivity.actionStart(this,
                        getString(R.string.payway_saas_card), tableNo, cardId,
                        uniqueFlowNo, prtBillCount, "SCD");
            } else {
                showLongOrShortToast(getString(R.string.nfc_not_support_tip));
            }
        }
    }


    /**
     * branch is the payNo the zero-amount submit is booked under: the row's own payNo, or "SCD"
     * for card flows.
     */
    private void startZeroPay(String branch) {
        PayZeroActivity.actionStart(this, getString(R.string.pay_zero_submit_title),
                tableNo, uniqueFlowNo, prtBillCount, branch);
    }


    /**
     * With NFC on, a hint is shown and reading starts. With NFC off, the user is asked to turn it
     * on; agreeing comes back as request 15, which opens the NFC settings.
     */
    private void checkNfcAndRead() {
        if (isNfcEnabled()) {
            showToastOrMsgBox(R.string.nfc_read_card_tip);
            startNfcReading();
        } else {
            showConfirm(getString(R.string.info),
                    getString(R.string.nfc_open_confirm),
                    getString(com.sunmi.paylib.R.string.cancel),
                    getString(com.sunmi.paylib.R.string.ok),
                    15);
        }
    }


    /**
     * Entry point for a tapped row. The bill total must pass the check for this row. A missing
     * flow number is generated once from the store's DogNo and then kept, so later picks on this
     * screen reuse it.
     */
    private void checkAndSubmitPayway(final PaywayItem item) {
        if (!BillManager.getDefaultManager().checkBillTotalAmountValid(item)) {
            showToastOrMsgBox(R.string.total_pay_empty);
            return;
        }
        if (StringUtils.isNullOrTrimEmpty(uniqueFlowNo)) {
            uniqueFlowNo = TradeNoGenerator.genTradeNo(application.getStoreInfo().getDogNo());
        }
        // KuaiCan mode dispatches at once. Other modes first ask the server to check this payNo
        // against the current total, table and flow number, with a spinner shown while waiting.
        if (getAppConfig().isKuaiCanMode()) {
            dispatchPayway(item);
        } else {
            showDftLoading(R.string.default_loading);
            application.getTableManager().getCheckPayInfo(this, backEnabled, getAppConfig().DogNo,
                    getAppConfig().DogPwd, item.getPayNo(),
                    BillManager.getDefaultManager().getBillTotalAmountString(),
                    "0", tableNo, uniqueFlowNo, PayFlowManager.getDefaultManager().getOrCreateOrderPayContext().StepPay, new CheckPayInfoCallback() {
                        @Override
                        public void onFailure(Call call, Response response, String message, Exception error) {
                            // On a request failure the spinner is closed and a message box is
                            // shown; the row is not dispatched.
                            hideLoading();
                            showMessageBox(R.string.pay_check_failed, true, true, 5);
                        }

                        @Override
                        public void onSuccess(Call call, Response response, boolean userCancel, String message) {
                            hideLoading();
                            PayCheckResult checkResult = new PayCheckResult();
                            // The reply body is parsed, and only a success result dispatches the
                            // row. Otherwise the server's own message is shown.
                            checkResult.parseResult(message);
                            if (checkResult.isSuccess()) {
                                dispatchPayway(item);
                            } else {
                                showMessageBox(checkResult.getReturnMsg(), true, true, 5);
                            }
                        }
                    });
        }
    }


    private void searchCard(String input) {
        // The spinner is closed in onSearchCardResult. cardSearchPresenter must already exist, so
        // callers run initCardPresenter first.
        showLoading();
        cardSearchPresenter.searchCardInfo(getAppConfig().DogNo, backEnabled, input);
    }


    private void initConsumedList() {
        final RecyclerView recyclerView = findViewById(R.id.listConsumed);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setNestedScrollingEnabled(false);
        // Row actions branch on the couponType set in refreshConsumedCoupons; a coupon of any
        // other type is ignored.
        consumedCouponAdapter = new ConsumedCouponAdapter<>(this,
                new ConsumedCouponAdapter.ConsumedCouponListener<CouponItem>() {
                    @Override
                    public void onItemCancelClicked(int position, CouponItem couponItem) {
                        if (couponItem.couponType == CouponType.Meituan) {
                            // The result of a cancel arrives in cancelMtCouponCallback or
                            // cancelDyCouponCallback, and those callbacks redraw the lists.
                            cancelMtCoupon(couponItem.couponCode);
                        } else if (couponItem.couponType == CouponType.Douyin) {
                            // The cast relies on the Douyin tag that refreshConsumedCoupons sets
                            // only on DouyinCouponItem entries.
                            DouyinCouponItem dyCouponItem = (DouyinCouponItem) couponItem;
                            cancelDyCoupon(dyCouponItem.verifyId, dyCouponItem.certificateId);
                        }
                    }

                    @Override
                    public void onItemDeleteClicked(int position, CouponItem couponItem) {
                        if (couponItem.couponType == CouponType.Meituan) {
                            // Delete goes through a confirm dialog and then the presenter's
                            // deleteFromLocalStorage.
                            deleteMtCouponLocal(couponItem.couponCode);
                        } else if (couponItem.couponType == CouponType.Douyin) {
                            DouyinCouponItem dyCouponItem = (DouyinCouponItem) couponItem;
                            deleteDyCouponLocal(dyCouponItem.verifyId, dyCouponItem.certificateId);
                        }
                    }
                });
        recyclerView.setAdapter(consumedCouponAdapter);
    }


    private void syncDyCouponsToBill() {
        // Copies the presenter's saved DY list into BillManager. There is no null check, so
        // initDouyinPresenter must have run first.
        BillManager.getDefaultManager().setUsedDyCouponList(
                douyinCouponPresenter.getUsedCouponList(getAppConfig().DogNo));
    }


    private void refreshPaywayList() {
        // Rebinding the whole list is what refreshes the tips, since setPaywayTip reads them from
        // BillManager each time a row is bound.
        paywayAdapter.updateDataSource(paywayItems);
        paywayAdapter.notifyDataSetChanged();
    }


    private void syncMtCouponsToBill() {
        // Same as syncDyCouponsToBill for the MT list; initMeituanPresenter must have run first.
        BillManager.getDefaultManager().setUsedMtCouponList(
                meituanCouponPresenter.getUsedCouponList(getAppConfig().DogNo));
    }


    private void confirmExit() {
        // Leaving with used coupons of either kind opens the same check under request 13. Only
        // with no used coupons does the screen close at once.
        if (!BillManager.getDefaultManager().getUsedMtCouponList().isEmpty()) {
            showConfirm(getString(R.string.info),
                    getString(R.string.coupon_used_check),
                    getString(R.string.confirm_no_need),
                    getString(R.string.confirm_need),
                    13);
        } else if (!BillManager.getDefaultManager().getUsedDyCouponList().isEmpty()) {
            showConfirm(getString(R.string.info),
                    getString(R.string.coupon_used_check),
                    getString(R.string.confirm_no_need),
                    getString(R.string.confirm_need),
                    13);
        } else {
            finish();
        }
    }


    private void cancelDyCoupon(String verifyId, String certificateId) {
        // Does nothing without a presenter. The result arrives in cancelDyCouponCallback.
        if (douyinCouponPresenter == null) {
            return;
        }
        douyinCouponPresenter.cancelDyCoupon(getAppConfig().DogNo, verifyId, certificateId, false, 0);
    }


    private void cancelMtCoupon(String couponCode) {
        // Does nothing without a presenter. The result arrives in cancelMtCouponCallback.
        if (meituanCouponPresenter == null) {
            return;
        }
        meituanCouponPresenter.cancelMtCoupon(getAppConfig().DogNo, couponCode, false, 0, null);
    }


    private void deleteDyCouponLocal(final String verifyId, final String certificateId) {
        if (douyinCouponPresenter == null) {
            return;
        }
        // After the user confirms, the lists are synced and redrawn here directly, in the same
        // order the cancel callbacks use.
        showDialog(this, getString(R.string.info),
                getString(R.string.delete_coupon_from_local_storage_tip),
                getString(com.sunmi.paylib.R.string.confirm), getString(com.sunmi.paylib.R.string.cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        douyinCouponPresenter.deleteFromLocalStorage(getAppConfig().DogNo,
                                verifyId, certificateId);
                        showLongOrShortToast(getString(R.string.delete_success));
                        syncDyCouponsToBill();
                        refreshPaywayList();
                        refreshConsumedCoupons();
                    }
                }, null);
    }


    private void deleteMtCouponLocal(final String couponCode) {
        if (meituanCouponPresenter == null) {
            return;
        }
        // Same flow as deleteDyCouponLocal, keyed only by the coupon code.
        showDialog(this, getString(R.string.info),
                getString(R.string.delete_coupon_from_local_storage_tip),
                getString(com.sunmi.paylib.R.string.confirm), getString(com.sunmi.paylib.R.string.cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        meituanCouponPresenter.deleteFromLocalStorage(getAppConfig().DogNo, couponCode);
                        showLongOrShortToast(getString(R.string.delete_success));
                        syncMtCouponsToBill();
                        refreshPaywayList();
                        refreshConsumedCoupons();
                    }
                }, null);
    }


    private void destroyDouyinPresenter() {
        if (douyinCouponPresenter != null) {
            douyinCouponPresenter.onDestroy();
        }
    }


    /**
     * Created in initMeituanPresenter during onCreate, and null-checked before each cancel, delete
     * and release.
     */
    private MeituanCouponService meituanCouponPresenter;


    private void destroyMeituanPresenter() {
        if (meituanCouponPresenter != null) {
            meituanCouponPresenter.onDestroy();
        }
    }


    private ClientSettingPresenter clientSettingPresenter;
    /**
     * Created in initDouyinPresenter during onCreate, and null-checked before each cancel, delete
     * and release.
     */
    private CouponPresenter douyinCouponPresenter;


    private void destroyClientPresenter() {
        if (clientSettingPresenter != null) {
            clientSettingPresenter.onDestroy();
        }
    }


    /**
     * Created only when the first typed card is searched, so it may still be null in
     * destroyCardPresenter.
     */
    private CardPayPresenter cardSearchPresenter;
    /**
     * Holds the results of the last card search, which the picker under request 18 indexes.
     */
    private List<FwyzlSearchInfo> searchCardInfos;
    /**
     * Holds the card id from the last NFC read, which startNfcCardPay uses.
     */
    private String cardId;


    private void destroyCardPresenter() {
        if (cardSearchPresenter != null) {
            cardSearchPresenter.onDestroy();
        }
    }


    private void loadClientSetting() {
        // The spinner shown here is closed in onClientSettingLoaded. initClientPresenter has
        // already created the presenter during onCreate.
        showLoading();
        clientSettingPresenter.getClientSetting(backEnabled, getAppConfig().DogNo);
    }


    private void initDouyinPresenter() {
        // Loads the DY coupons saved for this DogNo into the presenter, so the first
        // getUsedCouponList call already returns them.
        douyinCouponPresenter = new CouponPresenterImpl(this, this);
        douyinCouponPresenter.initUsedCouponList(getAppConfig().DogNo);
    }


    private void readIntentExtras() {
        final Intent intent = getIntent();
        // The total is kept as the intent's string. The pay start time is recorded in milliseconds
        // since 1970.
        BillManager.getDefaultManager().setBillTotalAmount(intent.getStringExtra("totalPay"));
        uniqueFlowNo = intent.getStringExtra("uniqueFlowNo");
        posFlowNo = intent.getStringExtra("posFlowNo");
        foods = intent.getStringExtra("foods");
        prtBillCount = intent.getIntExtra("prtBillCount", 1);
        BillManager.getDefaultManager().setPosFlowNo(posFlowNo);
        BillManager.getDefaultManager().setPrepareToPayBeginTime(DateUtils.millisecondsSince1970());
    }


    private void initMeituanPresenter() {
        // Loads the MT coupons saved for this DogNo into the presenter, so the first sync already
        // sees them.
        meituanCouponPresenter = new MeituanCouponPresenterImpl(this, this);
        meituanCouponPresenter.initUsedCouponList(getAppConfig().DogNo);
    }


    private void initCardPresenter() {
        // Created once; later searches reuse the same presenter.
        if (cardSearchPresenter == null) {
            cardSearchPresenter = new CardPayPresenterImpl(this, this, this);
        }
    }


    private void initClientPresenter() {
        // Guarded so that repeated calls keep the first presenter.
        if (clientSettingPresenter == null) {
            clientSettingPresenter = new ClientSettingPresenterImpl(this, this);
        }
    }
}
