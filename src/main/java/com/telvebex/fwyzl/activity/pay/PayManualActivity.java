/*
 * Runs a cashier screen that takes an amount typed on a keypad, lets the user pick a payway and
 * charges it against a configured food item. A confirm tap first makes sure the client setting,
 * the amount, the payway and the food item are loaded. startPayment then rebuilds a one-line order
 * through preparePayOrder and branches. WX and ALI go through a camera scan, a CaptureEvent and a
 * barcode payment. The card payways go through a confirm dialog and a combined
 * card-charge-and-submit call. Cash is submitted directly. Pop-up activities report back through
 * onActivityResult keyed by numeric request codes. payContext, cardId, memberCard, paywayCode,
 * paying and payLocked carry state between these asynchronous steps, and every finished payment
 * ends in finishPaySuccess and a printed receipt.
 */
package com.telvebex.fwyzl.activity.pay;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import com.telvebex.core.domain.CateWithFood;
import com.telvebex.core.domain.FoodCatInfo;
import com.telvebex.core.domain.FoodInfo;
import com.telvebex.core.domain.FwyzlPosMbCard;
import com.telvebex.core.domain.FwyzlSearchCardInfo;
import com.telvebex.core.domain.MenuClientSetting;
import com.telvebex.core.domain.OrderPay;
import com.telvebex.core.domain.YccyPayResponse;
import com.telvebex.core.enums.OnlinePaywayChannel;
import com.telvebex.fwyzl.activity.SaasMcActivity;
import com.telvebex.fwyzl.activity.share.CaptureActivity;
import com.telvebex.fwyzl.activity.share.ConfirmBoxActivity;
import com.telvebex.fwyzl.activity.share.MessageBoxActivity;
import com.telvebex.fwyzl.activity.share.PopEditorActivity;
import com.telvebex.fwyzl.activity.share.PopListBaseActivity;
import com.telvebex.fwyzl.activity.share.PopMbCardListActivity;
import com.telvebex.fwyzl.config.DebugConfig;
import com.telvebex.fwyzl.event.CaptureEvent;
import com.telvebex.fwyzl.model.PayManualContext;
import com.telvebex.fwyzl.model.SubmitOrderPackResult;
import com.telvebex.fwyzl.saas.R;

import paycontract.BarcodePayController;
import paycontract.PayCallback;
import app.coupon.BarcodePayPresenter;
import bill.BillPaymentInfo;
import card.CardPayCallback;
import card.CardPayService;
import app.card.pay.CardPaymentPresenter;
import clientsetting.ClientSettingCallback;
import clientsetting.ClientSettingPresenter;
import cashier.ClientSettingPresenterImpl;
import app.spannable.SoundPlayer;
import presenter.FoodDetailCallback;
import presenter.FoodDetailPresenter;
import fooddetailimpl.FoodDetailPresenterImpl;
import keyboard.KeyboardInputListener;
import keyboardimpl.KeyboardInputImpl;
import callback.OrderCallbackListener;
import k2.OrderSender;
import order.presenter.OrderPresenter;
import payservice.PayService;
import onlinepay.PayServiceFactory;
import e1.TradeNoGenerator;
import util.AppUtil;
import util.NumberFormatUtil;
import util.StringUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import telvebex.model.system.Action;
import telvebex.model.system.ActionWith2;

public class PayManualActivity extends PayManualBaseActivity implements
        KeyboardInputListener, PayCallback, CardPayCallback, ClientSettingCallback, FoodDetailCallback, OrderCallbackListener {

    protected SoundPlayer soundPlayer;

    private OrderSender orderPackPresenter;
    private BarcodePayController barcodePayPresenter;
    private CardPayService cardPresenter;
    private ClientSettingPresenter clientSettingPresenter;
    private FoodDetailPresenter foodDetailPresenter;
    private PayService barcodePayService;

    /**
     * Taken from the client setting by enum ordinal; it stays null until a setting with a valid
     * index arrives, and onEventMainThread then reports that no channel is set.
     */
    private OnlinePaywayChannel paywayChannel;
    /**
     * Starts false and is only ever switched on by applyClientSetting, so cash is refused until a
     * setting that allows it has loaded.
     */
    private boolean cashPaySupported;
    private FwyzlPosMbCard memberCard;
    /**
     * A fresh snapshot of one payment (amount, card, flow number), built by preparePayOrder and
     * read by the later asynchronous callbacks; onSubmitOrderResult sets it back to null.
     */
    private PayManualContext payContext;
    private String cardId;
    /**
     * Kept so that the index returned by the card list pop-up (request 1040) can be turned back
     * into a card ID.
     */
    private List<FwyzlSearchCardInfo> searchedCards;
    /**
     * Stays null until the first successful client-setting query; clickConfirm refuses to go on
     * while it is null.
     */
    private MenuClientSetting clientSetting;
    /**
     * The food item that each manual payment is booked against; preparePayOrder needs it non-null,
     * and choosing a new food number clears it.
     */
    private FoodInfo payFood;
    /**
     * Passed with card payments so that doCardSAndSubmitOrderPack callbacks with this code are
     * recognised as payment results.
     */
    private final int cardPayRequestCode = 1001;
    /**
     * Request code for the member-login camera scan; onEventMainThread passes it on to
     * queryCardInfo.
     */
    private final int saasCardRequestCode = 8801;
    private boolean cardLoggedIn = false;
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
    /**
     * Set while the negative-amount mode is on; the WX, ALI and cash buttons then ignore clicks
     * and resetPaywayButtons leaves their gray look alone.
     */
    private boolean payLocked = false;
    /**
     * One of "WX", "ALI", "SCA", "MC" or "SCD", sent as OrderPay.PayNo; IC card and SaaS card both
     * use "MC".
     */
    private String paywayCode = StringUtils.emptyString();
    /**
     * True while a charge, query or submit is in flight; handleBackKey checks it so the screen is
     * not left mid-payment.
     */
    private boolean paying = false;
    /**
     * Budget for submit failures in onSubmitOrderResult; retryCount counts down from it and is
     * reset to it after the user is asked or after a success.
     */
    private final int maxRetryCount = 4;
    private int retryCount = maxRetryCount;

    @Override
    public void getPayInfoCallback(boolean isSuccess, String errMsg, BillPaymentInfo payInfo, String pangDingFoods) {

    }

    /**
     * Returns false in both branches; when nothing is paying, it leaves on its own through
     * logoutAndExit, and while paying the back key is simply swallowed.
     */
    @Override
    protected boolean handleBackKey() {
        if (paying) return false;
        logoutAndExit();
        return false;
    }

    /**
     * Lazily creates the presenter once and reuses it; onCreate calls this so that queryFoodDetail
     * later finds a non-null presenter.
     */
    protected FoodDetailPresenter getFoodDetailPresenter() {
        if (foodDetailPresenter!=null) return foodDetailPresenter;
        foodDetailPresenter = new FoodDetailPresenterImpl(this, this, application);
        return foodDetailPresenter;
    }

    protected void readIntent() {
        Intent intent = getIntent();


    }

    /**
     * Wires each payway, confirm, statistics and member-login button to its handler; the buttons
     * must exist in the layout set by onCreate before this runs.
     */
    @Override
    public void bindUI() {
        super.bindUI();
        findViewById(R.id.btnWx).setOnClickListener(v -> onZeroClick(v));
        findViewById(R.id.btnAli).setOnClickListener(v -> onOneClick(v));
        findViewById(R.id.btnCash).setOnClickListener(v -> onTwoClick(v));
        findViewById(R.id.btnICCard).setOnClickListener(v -> onThreeClick(v));
        findViewById(R.id.btnSaaSCard).setOnClickListener(v -> onFourClick(v));
        findViewById(R.id.btnCitiaoCard).setOnClickListener(v -> onFiveClick(v));
        findViewById(R.id.btnConfirm).setOnClickListener(v -> onSixClick(v));
        findViewById(R.id.btnStatistical).setOnClickListener(v -> onSevenClick(v));
        findViewById(R.id.btnMbLogin).setOnClickListener(v->onEightClick(v));
    }

    /**
     * Each payway button records its PayNo code, stores the choice in the app config so it
     * survives a restart, clears the other highlights and then highlights itself.
     */
    public void btnWxClick() {
        if (payLocked) return;
        paywayCode = "WX";
        getAppConfig().setWxPay();
        saveAppConfig();
        resetPaywayButtons(true);
        wxButton.setBackgroundResource(R.drawable.bg_cal_func_select);
        wxButton.setTextColor(getResources().getColor(R.color.white));
    }

    public void btnAliClick() {
        if (payLocked) return;
        paywayCode = "ALI";
        getAppConfig().setAliPay();
        saveAppConfig();
        resetPaywayButtons(true);
        aliButton.setBackgroundResource(R.drawable.bg_cal_func_select);
        aliButton.setTextColor(getResources().getColor(R.color.white));
    }

    /**
     * Cash is refused with a toast until a client setting with cash support has loaded, and the
     * current selection is then left unchanged.
     */
    public void btnCashClick() {
        if (payLocked) return;
        if (!cashPaySupported) {
            showLongOrShortToast(getString(R.string.payway_not_support));
            return;
        }
        paywayCode = "SCA";
        getAppConfig().setCashPay();
        saveAppConfig();
        resetPaywayButtons(true);
        cashButton.setBackgroundResource(R.drawable.bg_cal_func_select);
        cashButton.setTextColor(getResources().getColor(R.color.white));
    }

    /**
     * Not gated by payLocked, because lockPaywayButtons itself calls this to force IC card pay;
     * mockNfcReadDelayed only acts when DebugConfig.MockNfcRead is set.
     */
    public void btnICCardClick() {
        switchToICCardPay(true);
        mockNfcReadDelayed();
    }

    /**
     * Not gated by payLocked; the debug scan only fires when DebugConfig.MockYccySaaSWxCardScan is
     * set.
     */
    public void btnSaaSCardClick() {
        paywayCode = "MC";
        getAppConfig().setSaaSCardPay();
        saveAppConfig();
        resetPaywayButtons(true);
        saasCardButton.setBackgroundResource(R.drawable.bg_cal_func_select);
        saasCardButton.setTextColor(getResources().getColor(R.color.white));
        mockSaaSCardScanDelayed();
    }

    /**
     * Opens a text editor under request 1039, and onActivityResult turns a non-blank entry into a
     * card search.
     */
    public void btnCitiaoCardClick() {
        paywayCode = "SCD";
        getAppConfig().setCitiaoCardPay();
        saveAppConfig();
        resetPaywayButtons(true);
        citiaoCardButton.setBackgroundResource(R.drawable.bg_cal_func_select);
        citiaoCardButton.setTextColor(getResources().getColor(R.color.white));
        PopEditorActivity.actionStartForResult(
                PayManualActivity.this,
                getString(R.string.payway_search_card_remark),
                getString(R.string.search_mb_hint),
                StringUtils.emptyString(),
                StringUtils.emptyString(),
                null,
                "string",
                1039
        );
    }

    /**
     * Works as a toggle: a logged-in card is logged out, otherwise a member QR code is scanned
     * under saasCardRequestCode. The leading clearTip does nothing while a card is logged in,
     * because the override skips it.
     */
    public void btnMbLoginClick() {
        clearTip();
        if (cardLoggedIn) {
            logoutCard();
        } else if (DebugConfig.MockYccySaaSWxCardScan) {
            mockSaaSCardScanDelayed();
        } else {
            checkPermissionByXX(Manifest.permission.CAMERA, this, new Action() {
                @Override
                public void doAction() {
                    CaptureActivity.actionStart(PayManualActivity.this, getString(R.string.saas_card_scan_tip), saasCardRequestCode);
                }
            });
        }
    }

    /**
     * The checks run in order and each failure returns. A missing client setting only starts a
     * query, and onClientSettingResult just stores the result, so the user has to tap confirm
     * again once it arrives.
     */
    public void clickConfirm() {
        if (clientSetting==null) {
            queryClientSetting(1);
            return;
        }
        if (keyboardHandler.isEmpty()) {
            showLongOrShortToast(getString(R.string.pay_manual_emtpy));
            return;
        }
        if (StringUtils.isNullOrTrimEmpty(paywayCode)) {
            showLongOrShortToast(getString(R.string.choose_payway));
            return;
        }

        // Without a cached food item, the detail query continues to startPayment through
        // onFoodDetailResult once the item is loaded.
        if (payFood!=null) {
            startPayment();
        } else {
            queryFoodDetail();
        }

    }

    public void clickStatistical() {
        SaasMcActivity.actionStartForResult(this, "WaiterFwyzlAppStatisticalSkMode", getString(R.string.fwyzl_summary), 0);
    }

    /**
     * Every failure hides the loading view, but only card-payment failures (code 1001) reset
     * paying and offer a retry dialog, request 1032, with the error text appended.
     */
    @Override
    public void doCardSAndSubmitOrderPackFailed(String fetchPwd, String errorMsg, int requestCode) {
        hideLoading(errorMsg);
        if (requestCode==cardPayRequestCode) {
            paying = false;
            showConfirm(
                    getString(R.string.pay_check_title),
                    String.format("%s(%s)", getString(R.string.pay_check_card_failed_retry), errorMsg),
                    getString(com.sunmi.paylib.R.string.cancel),
                    getString(com.sunmi.paylib.R.string.retry),
                    1032
            );
        }
    }

    /**
     * Presenter callbacks may arrive off the UI thread, so the result handling is posted to it.
     */
    @Override
    public void doCardSAndSubmitOrderPackSuccess(FwyzlPosMbCard mbCard, int requestCode) {
        hideLoading();
        runOnUiThread(() -> onCardPayResult(requestCode, mbCard));
    }

    /**
     * A failed card lookup also logs out any card that was logged in, so a stale cardId cannot be
     * charged by the next payment.
     */
    @Override
    public void getCardInfoFailed(String errMsg, int requestCode) {
        hideLoading();
        showLongOrShortToast(StringUtils.notNullString(errMsg, getString(R.string.saascard_read_amt_error)));
        logoutCard();
    }

    /**
     * Stores the card ID at once so that startPayment sees it; showCardInfo then marks the card as
     * logged in.
     */
    @Override
    public void getCardInfoSuccess(FwyzlPosMbCard mbCard, int requestCode) {
        hideLoading();
        cardId = mbCard.CardID;
        runOnUiThread(() -> showCardInfo(mbCard));
    }

    /**
     * Ignores the request code, so the queries from onCreate (0) and from clickConfirm (1) are
     * handled the same way.
     */
    @Override
    public void getClientSettingCallback(boolean isSuccess, String errMsg, boolean forCoupon, int getSettingRequestCode, MenuClientSetting setting, HashMap<String, Object> customData) {
        runOnUiThread(() -> onClientSettingResult(isSuccess, errMsg, setting));
    }

    @Override
    public void getFoodListCallback(boolean isSuccess, String errMsg, List<CateWithFood> cateWithFoods) {

    }

    /**
     * Posted to the UI thread because onFoodDetailResult updates views and may start a payment.
     */
    @Override
    public void getFoodDetailCallback(boolean isSuccess, String errMsg, FoodInfo foodInfo, FoodCatInfo foodCatInfo) {
        runOnUiThread(() -> onFoodDetailResult(isSuccess, foodInfo, errMsg));
    }

    @Override
    public void payByCardCallback(boolean isSuccess, String errMsg, FwyzlPosMbCard card, String payType, YccyPayResponse resp, int requestCode, String mbCode) {

    }


    @Override
    public void payByCardEndCallback(boolean isSuccess, String errMsg, FwyzlPosMbCard mbCard) {

    }

    @Override
    public void refundByCardCallback(boolean isSuccess, String errMsg, int requestCode) {

    }

    @Override
    public void sendOrderCallback(boolean isSuccess, String errMsg, boolean successFlag, MenuClientSetting clientSetting, String orderNo) {

    }

    @Override
    public void sendOrderNeedPaiHao() {

    }

    /**
     * Negative mode highlights the fjz button and shows a badge. It also restricts payment to card
     * payways by locking WX, ALI and cash, and leaving the mode unlocks them again.
     */
    @Override
    public void negativeChanged(boolean isNegative) {
        if (isNegative) {
            fjzButton.setBackgroundResource(R.drawable.bg_cal_func_select);
            fjzButton.setTextColor(getResources().getColor(R.color.white));
            resultText.setHint(R.string.nHint2_negative);
            showBadgeRes(R.string.payway_fjz_s);
            lockPaywayButtons();
        } else {
            fjzButton.setBackgroundResource(R.drawable.bg_cal_func);
            fjzButton.setTextColor(getResources().getColor(R.color.black));
            resultText.setHint(R.string.nHint2);
            hideBadge();
            unlockPaywayButtons();
        }
    }

    /**
     * Each request code belongs to one pop-up launched by this activity; a cancel on the payment
     * dialogs drops the order list built by preparePayOrder.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 1039 is the card search text entry; blank input is ignored.
        if (requestCode==1039) {
            if (resultCode== Activity.RESULT_OK) {
                String val = PopEditorActivity.getVal(data);
                if (!StringUtils.isNullOrTrimEmpty(val)) {
                    searchCard(val);
                }
            }
        } else if (requestCode==1040) {
            // 1040 is the card list shown when a search matched more than one card.
            if (resultCode== Activity.RESULT_OK) {
                onSearchCardSelected(PopListBaseActivity.getSelectedIndex(data));
            }
        } else if (requestCode==1025) {
            // 1025 is the dialog shown when the barcode payment query did not finish; OK queries
            // again, and cancel abandons the order.
            if (resultCode== Activity.RESULT_OK) {
                retryPayQuery();
            } else {
                application.getOrderManager().finishOrderList();
            }
        } else if (requestCode==1033) {
            // 1033 is the card payment confirmation from confirmCardPayDialog.
            if (resultCode==Activity.RESULT_OK) {
                submitCardPayment();
            } else {
                application.getOrderManager().finishOrderList();
            }
        } else if (requestCode==1032) {
            // 1032 is the retry offered after a failed card charge; it repeats the same
            // submitCardPayment.
            if (resultCode==Activity.RESULT_OK) {
                submitCardPayment();
            } else {
                application.getOrderManager().finishOrderList();
            }
        } else if (requestCode==1031) {
            // 1031 appears after the silent submit retries are used up; its ext info carries the
            // OutFlowNo of the failed submit, and cancelling also logs the card out.
            if (resultCode==Activity.RESULT_OK) {
                submitOrderPack(true, ConfirmBoxActivity.getExtInfo(data), 5);
            } else {
                application.getOrderManager().finishOrderList();
                logoutCard();
            }
        } else if (requestCode==1035) {
            // 1035 is the payment-success message box from payTransFinished; the value it hands
            // back is submitted as the order number.
            if (resultCode==Activity.RESULT_OK) {
                submitOrderPack(false, MessageBoxActivity.getExtInfo(data), 4);
            }
        } else if (requestCode==1036) {
            // 1036 asks to turn on NFC when the client setting wants card reading but NFC is off.
            if (resultCode==Activity.RESULT_OK) {
                openNfcSettings();
            }
        } else if (requestCode==1037) {
            // 1037 comes from tapping the food label and only saves the number; 1038 comes after a
            // failed food lookup and retries the confirm with the new number.
            if (resultCode==Activity.RESULT_OK) {
                onFoodNoSet(data.getStringExtra("val"), false);
            }
        } else if (requestCode==1038) {
            if (resultCode==Activity.RESULT_OK) {
                onFoodNoSet(data.getStringExtra("val"), true);
            }
        }
    }

    /**
     * A blank number leaves the plain tip text, otherwise the tip shows the new number; either way
     * the value, blank included, is saved and is used by the next food lookup.
     */
    private void onFoodNoSet(String newFoodNo, boolean clickConfirm) {
        if (StringUtils.isNullOrTrimEmpty(newFoodNo)) {
            foodText.setText(R.string.pay_manual_replace_foodno_tip);
        } else {
            foodText.setText(R.string.pay_manual_replace_foodno_tip);
            foodText.setText(String.format(getString(R.string.pay_manual_replace_foodno2), newFoodNo));
        }
        getAppConfig().PayManualFoodNo = newFoodNo;
        saveAppConfig();
        if (clickConfirm) {
            clickConfirm();
        }
    }

    /**
     * The order matters here. The layout must be set before bindUI looks up the buttons, and
     * buttons must be bound before highlightPaywayButton restores the saved payway. The
     * client-setting presenter must exist before queryClientSetting(0) uses it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay_manual);
        bindUI();
        // Registered early so that CaptureEvent results from the scan activity reach
        // onEventMainThread.
        EventBus.getDefault().register(this);
        readIntent();
        highlightPaywayButton();
        initNfc(getAppConfig());
        keyboardHandler = new KeyboardInputImpl(this);
        barcodePayPresenter = new BarcodePayPresenter(this, this);
        cardPresenter = new CardPaymentPresenter(getBaseContext(), this);
        initClientSettingPresenter();
        getFoodDetailPresenter();
        initOrderPackPresenter();
        // The navigation listener goes through handleBackKey, which already exits when no payment
        // is in flight.
        initToolbar(String.format("%s(v%s)", getString(com.umeng.umzid.R.string.app_name), AppUtil.getVersionName(this))).setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (handleBackKey()) {
                    exitToLogin(PayManualActivity.this);
                }
            }
        });
        queryClientSetting(0);
        foodText.setOnClickListener(v -> onFoodNoClick(v));
        soundPlayer = new SoundPlayer(this);
        onInitDone();
    }

    /**
     * The index is only valid against the searchedCards list stored by the last successful search.
     */
    private void onSearchCardSelected(int selIndex) {
        queryCardInfo(searchedCards.get(selIndex).CardID, 0);
    }

    /**
     * Thin adapters that let bindUI pass method references; each only forwards to the matching
     * public handler.
     */
    private void onZeroClick(View v) {
        btnWxClick();
    }

    private void onOneClick(View v) {
        btnAliClick();
    }

    private void onTwoClick(View v) {
        btnCashClick();
    }

    private void onThreeClick(View v) {
        btnICCardClick();
    }

    private void onFourClick(View v) {
        btnSaaSCardClick();
    }

    private void onFiveClick(View v) {
        btnCitiaoCardClick();
    }

    private void onSixClick(View v) {
        clickConfirm();
    }

    private void onSevenClick(View v) {
        clickStatistical();
    }

    private void onEightClick(View v) {
        btnMbLoginClick();
    }

    private void onInitDone() {

    }

    @Override
    public void onDestroy() {
        // Unregistered first so that no scan result is delivered while the presenters and NFC are
        // being released.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
        releaseClientSettingPresenter();
        releaseNfc();
        releaseFoodDetailPresenter();
        releaseOrderPackPresenter();
        if (keyboardHandler !=null) {
            keyboardHandler.onDestroy();
        }
        if (barcodePayPresenter !=null) {
            barcodePayPresenter.onDestroy();
        }
        if (cardPresenter!=null) cardPresenter.onDestroy();
        if (soundPlayer!=null) soundPlayer.destroy();

    }

    @Subscribe
    public void onEventMainThread(final CaptureEvent event){
        // The scan activity is closed here, so the scan screen does not stay on top when the
        // result arrives.
        if (event.captureActivity!=null) {
            event.captureActivity.finish();
            event.captureActivity = null;
        }

        String payCode = event.result;
        if (StringUtils.isNullOrTrimEmpty(payCode)) {
            showLongOrShortToast(getString(R.string.capture_empty_err));
            application.getOrderManager().finishOrderList();
            return;
        }

        // The scan's request code is the payway that was active when startPayment opened it, so it
        // decides how the scanned code is used.
        if (getAppConfig().isWxPay(event.requestCode) || getAppConfig().isAliPay(event.requestCode)) {
            // The barcode service is chosen by the channel from the client setting and by whether
            // WX is the current payway; a null service means the combination is not handled.
            barcodePayService = PayServiceFactory.GetPayServiceByOnlinePaywayChannel(paywayChannel, getAppConfig().isWxPay());
            if (barcodePayService != null) {
                startBarcodePay(payCode, StringUtils.emptyString());
            } else {
                // A null channel means no setting with a valid channel index has loaded yet;
                // otherwise the channel's value is shown in the message.
                if (paywayChannel==null) {
                    showLongOrShortToast(String.format("%s", getString(R.string.payway_channel_not_set)));
                } else {
                    showLongOrShortToast(String.format("%s(%s)", getString(R.string.payway_not_support), paywayChannel.getValue() + ""));
                }
                application.getOrderManager().finishOrderList();
            }
        } else if (getAppConfig().isSaaSCardPay(event.requestCode)) {
            // For SaaS card pay, the scanned code is treated as a card ID and only logs the card
            // in; the charge happens on the next confirm, once cardId is set.
            cardId = payCode;
            queryCardInfo(payCode, 0);
        } else if (event.requestCode == saasCardRequestCode) {
            // Member-login scans pass saasCardRequestCode on to the card lookup.
            cardId = payCode;
            queryCardInfo(payCode, event.requestCode);
        } else {
            // Any other request code abandons the order that was prepared for this scan.
            application.getOrderManager().finishOrderList();
        }

    }

    @Override
    public void onOutOfRange() {
        if (keyboardHandler != null) {
            showBadgeRes(R.string.nPayAmountOutOfRange);
            hideBadgeDelayed(3000);
        }
    }

    @Override
    public void onReadCardIdFailed() {
        clearTip();
        super.onReadCardIdFailed();
    }

    @Override
    public void onReadCardIdSuccess(String cardId) {
        // The lookup runs asynchronously, and reading is re-armed at the same time so the next
        // card tap is picked up.
        queryCardInfo(cardId, 0);
        runOnUiThread(() -> readCardAgain());

    }

    @Override
    public void onResultChanged(final String result) {
        if (keyboardHandler != null) {
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    resultText.setText(result);
                }
            });
        }
    }

    @Override
    public void payQuerying(int queryCount) {
        setLoadingMessage(String.format(Locale.CHINA, "%s(%d)", getString(R.string.pay_querying_s), queryCount));
    }

    /**
     * queryFinished true means the barcode payment went through; the message box receives
     * tradeNoDL and request 1035, and its OK leads to the order submit. Otherwise the user may
     * retry the status query under request 1025.
     */
    @Override
    public void payTransFinished(String errMsg, boolean queryFinished, String tradeNoDL, String paySource, String outTradeNo) {
        paying = false;
        if (queryFinished) {
            hideLoading(errMsg);
            showMessageBox(
                    String.format(Locale.CHINA, "%s %s%s %s", getString(R.string.pay_successfull), getString(R.string.total_pay), paySource, getString(R.string.pay_check_amt_tip)),
                    false,
                    false, 0, 1035, tradeNoDL, getString(R.string.pay_check_amt_ok)
            );
        } else {
            hideLoadingImmediately();
            showConfirm(getString(R.string.pay_check_title), String.format("%s(%s)", errMsg, getString(R.string.pay_check_failed_retry)),
                    getString(R.string.pay_check_cancel), getString(R.string.pay_check_retry), 1025);
        }

    }

    /**
     * A successful search with no matches is reported like a failure; only a non-empty list is
     * stored and shown.
     */
    @Override
    public void searchCardInfoCallback(boolean isSuccess, String errMsg, List<FwyzlSearchCardInfo> cards) {
        hideLoading();
        if (!isSuccess) {
            showLongOrShortToast(errMsg);
        } else {
            if (cards==null||cards.isEmpty()) {
                showLongOrShortToast(getString(R.string.search_mb_failed));
            } else {
                searchedCards = cards;
                runOnUiThread(() -> onSearchCardResult(cards));
            }
        }

    }

    /**
     * Both outcomes end the in-flight state before the result is handled on the UI thread.
     */
    @Override
    public void submitOrderPackCallback(boolean isSuccess, String errMsg, OrderPay orderPay, SubmitOrderPackResult submitOrderPackResult) {
        paying = false;
        hideLoadingImmediately();
        runOnUiThread(() -> onSubmitOrderResult(isSuccess, errMsg, orderPay, submitOrderPackResult));
    }

    private void onSubmitOrderResult(boolean isSuccess, String errMsg, OrderPay orderPay, SubmitOrderPackResult submitOrderPackResult) {
        if (!isSuccess) {
            // Retry silently until the retry budget is used up, then ask the user
            if (--retryCount <= 0) {
                // With maxRetryCount 4, the first three failures (3, 2, 1 left) resubmit at once
                // with the same OutFlowNo. The fourth drops the count to 0, resets it to 4 and
                // asks the user under request 1031.
                retryCount = maxRetryCount;
                showConfirm(getString(R.string.submit_to_client_failed_title),
                        String.format("%s(%s)", getString(R.string.submit_to_client_failed_retry), errMsg),
                        getString(com.sunmi.paylib.R.string.cancel), getString(com.sunmi.paylib.R.string.retry),
                        orderPay.OutFlowNo, 1031);
            } else {
                submitOrderPack(true, orderPay.OutFlowNo, 2);
            }
            return;
        }
        // Reaching success restores the full budget for the next payment.
        retryCount = maxRetryCount;
        showLongOrShortToast(String.format("%s", StringUtils.notNullString(errMsg, getString(R.string.submit_to_svr_success))));
        // Logging out clears memberCard and cardId, but the receipt still uses the card that
        // payContext captured in preparePayOrder.
        logoutCard();
        FwyzlPosMbCard mbCard = payContext.MbCard;
        // Card number and balances appear on the receipt only when a member card took part; for
        // cash or barcode pay without a card, all three stay null.
        String printCardNo = mbCard == null ? null : orderPay.PayCardNo;
        Double cardRestAmt = mbCard == null ? null : Double.valueOf(mbCard.CardCurrAmt);
        Double restScore = mbCard == null ? null : Double.valueOf(mbCard.CardCurrScore);
        String tipText = buildReceiptText(printCardNo, orderPay.PayAmt, submitOrderPackResult.AddScore, cardRestAmt, restScore);
        finishPaySuccess();
        payContext = null;
        printReceipt(tipText);
    }

    /**
     * The loading view stays up until onClientSettingResult hides it.
     */
    private void queryClientSetting(int requestCode) {
        showLoading();
        clientSettingPresenter.getClientSetting(
                backEnabled,
                getAppConfig().DogNo,
                requestCode
        );
    }

    /**
     * Looks up the food number saved in the app config; the result arrives in
     * getFoodDetailCallback.
     */
    private void queryFoodDetail() {
        if (foodDetailPresenter==null) return;
        foodDetailPresenter.getFoodDetail(backEnabled, getAppConfig().DogNo, getAppConfig().PayManualFoodNo, null);
    }

    private void initClientSettingPresenter() {
        if (clientSettingPresenter==null) clientSettingPresenter = new ClientSettingPresenterImpl(this, this);
    }

    private void initOrderPackPresenter() {
        if (orderPackPresenter == null) {
            orderPackPresenter = new OrderPresenter(this, this, getAppConfig(), application.getOrderManager());
        }
    }

    /**
     * Switches to IC card pay without clearing the tip, so the card just read keeps its info
     * shown, then waits a second before re-arming the debug read.
     */
    private void readCardAgain() {
        switchToICCardPay(false);
        new Handler().postDelayed(new Runnable() {
            public void run() {
                mockNfcReadDelayed();
            }
        }, 1000);
    }

    /**
     * Only active when DebugConfig.MockNfcRead is set; after one second it looks up
     * DebugConfig.MockNfcReadCardId as if a card had been tapped, and selects IC card pay without
     * clearing the tip.
     */
    private void mockNfcReadDelayed() {
        if (!DebugConfig.MockNfcRead) {
            return;
        }
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                queryCardInfoFor(PayManualActivity.this, DebugConfig.MockNfcReadCardId, 0);
                setCardReadMode(PayManualActivity.this, false);
            }
        }, 1000);
    }

    /**
     * Only active when DebugConfig.MockYccySaaSWxCardScan is set; after one second it looks up
     * DebugConfig.MockYccySaaSWxCardId as if it had been scanned.
     */
    private void mockSaaSCardScanDelayed() {
        if (!DebugConfig.MockYccySaaSWxCardScan) {
            return;
        }
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                queryCardInfoFor(PayManualActivity.this, DebugConfig.MockYccySaaSWxCardId, 0);
            }
        }, 1000);
    }

    /**
     * Restores the payway saved in the app config at start-up; if none matches, paywayCode stays
     * empty and clickConfirm asks the user to choose.
     */
    private void highlightPaywayButton() {
        if (getAppConfig().isWxPay()) {
            wxButton.setBackgroundResource(R.drawable.bg_cal_func_select);
            wxButton.setTextColor(getResources().getColor(R.color.white));
            paywayCode = "WX";
        } else if (getAppConfig().isAliPay()) {
            aliButton.setBackgroundResource(R.drawable.bg_cal_func_select);
            aliButton.setTextColor(getResources().getColor(R.color.white));
            paywayCode = "ALI";
        } else if (getAppConfig().isCashPay()) {
            cashButton.setBackgroundResource(R.drawable.bg_cal_func_select);
            cashButton.setTextColor(getResources().getColor(R.color.white));
            paywayCode = "SCA";
        } else if (getAppConfig().isICCardPay()) {
            icCardButton.setBackgroundResource(R.drawable.bg_cal_func_select);
            icCardButton.setTextColor(getResources().getColor(R.color.white));
            paywayCode = "MC";
        } else if (getAppConfig().isSaaSCardPay()) {
            saasCardButton.setBackgroundResource(R.drawable.bg_cal_func_select);
            saasCardButton.setTextColor(getResources().getColor(R.color.white));
            paywayCode = "MC";
        } else if (getAppConfig().isCitiaoCardPay()) {
            citiaoCardButton.setBackgroundResource(R.drawable.bg_cal_func_select);
            citiaoCardButton.setTextColor(getResources().getColor(R.color.white));
            paywayCode="SCD";
        }
    }

    /**
     * The amount is payContext.KeyboardInputNum, so preparePayOrder must already have run for this
     * payment; results come back through payQuerying and payTransFinished.
     */
    private void startBarcodePay(String barcode, String is1Mode) {
        paying = true;
        showLoading();
        // genTradeNo is called twice: this value is passed as extra1 and a second call supplies
        // the other trade number argument.
        String extra1 = TradeNoGenerator.genTradeNo();
        barcodePayPresenter.startBarcode(
                barcodePayService,
                this,
                backEnabled,
                barcode,
                false,
                application.getStoreInfo().getDogNo(),
                String.format("%s%s(%s)", getString(com.umeng.umzid.R.string.app_name), getString(R.string.pay_subject_dl), application.getStoreInfo().getDogNo()),
                payContext.KeyboardInputNum,
                getString(R.string.pay_subject_dl),
                StringUtils.emptyString(),
                TradeNoGenerator.genTradeNo(),
                extra1,
                "0",
                is1Mode);
    }

    /**
     * Common end of every successful payment: the order list is finished, the keypad is cleared
     * and the display shows the keypad's now-empty total before the success sound plays.
     */
    private void finishPaySuccess() {
        clearTip();
        application.getOrderManager().finishOrderList();
        clearKeyboard();
        updateAmountDisplay(keyboardHandler.getRealTotalRaw());
        soundPlayer.playTradeSuccessSound();
    }

    /**
     * Only the card-payment request code is handled; the returned card carries the new balance
     * that the toast and receipt show.
     */
    private void onCardPayResult(int requestCode, FwyzlPosMbCard resultMbCard) {
        if (requestCode==cardPayRequestCode) {
            paying = false;
            memberCard = resultMbCard;
            payContext.MbCard = memberCard;
            showLongOrShortToast(String.format("%s，%s%s", getString(R.string.pay_check_card_success), getString(R.string.card_curr_amt), NumberFormatUtil.formatNum(resultMbCard.CardCurrAmt, 2, false)));
            finishCardPayment(resultMbCard, payContext);
        }
    }


    /**
     * The receipt uses the card's post-payment balance and score and AddScore2 as the points
     * added, with the typed amount as the paid amount.
     */
    private void finishCardPayment(FwyzlPosMbCard resultMbCard, PayManualContext payContext) {
        paying = false;
        logoutCard();
        String tipText = buildReceiptText(resultMbCard.CardID, payContext.KeyboardInputNum, resultMbCard.AddScore2, resultMbCard.CardCurrAmt, resultMbCard.CardCurrScore);
        finishPaySuccess();
        printReceipt(tipText);

    }

    /**
     * Shows the member name, card ID, balance and score to two decimals, then marks the card as
     * logged in so clearTip keeps this text visible.
     */
    private void showCardInfo(FwyzlPosMbCard resultMbCard) {
        showTip(String.format(
                "%s，%s%s\n%s%s，%s%s",
                resultMbCard.MbName,
                getString(R.string.card_yccy_s),
                resultMbCard.CardID,
                getString(R.string.card_curr_amt_s),
                NumberFormatUtil.formatNum(resultMbCard.CardCurrAmt, 2, false),
                getString(R.string.card_curr_score_s),
                NumberFormatUtil.formatNum(resultMbCard.CardCurrScore, 2, false)
        ));
        showCardLogin(resultMbCard);
    }

    /**
     * On failure the second hideLoading shows the error, and clientSetting stays null, so the next
     * confirm tap queries again.
     */
    private void onClientSettingResult(boolean isSuccess, String errMsg, MenuClientSetting setting) {
        hideLoading();
        if (!isSuccess) {
            hideLoading(String.format(Locale.CHINA, "%s(%s)", getString(R.string.get_menu_client_setting_failed), errMsg));
            return;
        }
        clientSetting = setting;
        applyClientSetting(setting);
    }

    private void applyClientSetting(MenuClientSetting setting) {
        // Cash support is only ever switched on here, never back off, so a later setting without
        // the flag keeps it on.
        if (setting.IsSupportFwzlCashPay) {
            cashPaySupported = true;
        }
        try {
            // The setting's number is used as an index into OnlinePaywayChannel.values(); an index
            // outside the array throws, and the catch keeps the earlier channel, which is null at
            // start.
            paywayChannel = OnlinePaywayChannel.values()[setting.getPaywayChannel()];
        } catch (Exception e) {
        }
        // NFC card reading starts when the setting treats IC cards as magnetic cards or when the
        // debug flag forces it; with NFC off, the user is asked under request 1036.
        if (DebugConfig.MockForceTestNFCIgnoreSvrConfig||setting.IcCardAsMagCard) {
            if (isNfcEnabled()) {
                startNfcReading();
            } else {
                showConfirm(getString(R.string.info) , getString(R.string.nfc_open_confirm), getString(com.sunmi.paylib.R.string.cancel), getString(com.sunmi.paylib.R.string.ok), 1036);
            }
        }
    }

    /**
     * cardLoggedIn makes clearTip keep the card info and makes the member-login button log out on
     * its next tap.
     */
    private void showCardLogin(FwyzlPosMbCard resultMbCard) {
        updateModeLabelRes(true, R.string.card_login);
        memberCard = resultMbCard;
        cardLoggedIn = true;
    }



    private void onFoodNoClick(View v) {
       chooseFoodNo(1037);
    }

    /**
     * A failed or empty lookup waits two seconds and then asks for a food number again under
     * request 1038, whose OK resumes the confirm.
     */
    private void onFoodDetailResult(boolean isSuccess, FoodInfo food, String errMsg) {
        if (!isSuccess || food == null) {
            showLongOrShortToast(errMsg);
            doActionDelay(this::chooseFoodNoAgain, 2000);
            return;
        }
        showFoodInfo(food);
        startPayment();
    }

    private void chooseFoodNoAgain() {
        chooseFoodNo(1038);
    }

    /**
     * Caching the item here lets later confirms skip the food lookup until a new food number is
     * chosen.
     */
    private void showFoodInfo(FoodInfo food) {
        foodText.setVisibility(View.VISIBLE);
        payFood = food;
        foodText.setText(String.format(getString(R.string.pay_manual_replace_foodno), food.FoodName, food.FoodNo));
    }

    /**
     * Each branch either starts the next asynchronous step or abandons the order list that
     * preparePayOrder just built, so no half-built order is left behind.
     */
    private void startPayment() {
        // Runs before the payway check, so a payway that is refused still clears and refills the
        // order list before finishOrderList drops it.
        preparePayOrder();
        if (getAppConfig().isWxPay() || getAppConfig().isAliPay()) {
            // With DebugConfig.MockBarcodeScan set, a decode event carrying
            // DebugConfig.MockBarcodeDynamicId is pushed instead of opening the camera.
            if (DebugConfig.MockBarcodeScan) {
                CaptureActivity.mockPushHandleDecodeEvent(this, DebugConfig.MockBarcodeDynamicId, getAppConfig().PayManualUsedPayway, null);
                return;
            }
            // The scan activity is opened with PayManualUsedPayway as its request code, which
            // onEventMainThread later uses to route the result; the second action runs when camera
            // permission is refused and drops the order.
            checkPermissionByXX(Manifest.permission.CAMERA, new Action() {
                @Override
                public void doAction() {
                    String promptText = StringUtils.emptyString();
                    if (getAppConfig().isWxPay()) {
                        promptText = String.format("%s %s %s", getString(R.string.payway_wxpay_s), getString(R.string.total_pay), getPayContext(PayManualActivity.this).KeyboardInputNum);
                    } else if (getAppConfig().isAliPay()) {
                        promptText = String.format("%s %s %s", getString(R.string.payway_alipay_s), getString(R.string.total_pay), getPayContext(PayManualActivity.this).KeyboardInputNum);
                    }
                    CaptureActivity.actionStart(PayManualActivity.this, promptText, getAppConfig().PayManualUsedPayway);
                }
            }, new ActionWith2<List<String>, Boolean>() {
                @Override
                public void doAction(List<String> permissions, Boolean all) {
                    application.getOrderManager().finishOrderList();
                }
            });
        } else if (getAppConfig().isSaaSCardPay()) {
            // A card already known from a login or scan skips scanning and goes straight to
            // confirmation; without one, the scan only logs the card in.
            if (DebugConfig.MockYccySaaSWxCardScan) {
                if (StringUtils.isNullOrTrimEmpty(cardId)) {
                    CaptureActivity.mockPushHandleDecodeEvent(this, DebugConfig.MockYccySaaSWxCardId, getAppConfig().PayManualUsedPayway, null);
                    return;
                }
            } else {
                if (StringUtils.isNullOrTrimEmpty(cardId)) {
                    checkPermissionByXX(Manifest.permission.CAMERA, new Action() {
                        @Override
                        public void doAction() {
                            String promptText = String.format("%s %s %s", getString(R.string.payway_saascard_s), getString(R.string.total_pay), getPayContext(PayManualActivity.this).KeyboardInputNum);
                            CaptureActivity.actionStart(PayManualActivity.this, promptText, getAppConfig().PayManualUsedPayway);
                        }
                    }, new ActionWith2<List<String>, Boolean>() {
                        @Override
                        public void doAction(List<String> permissions, Boolean all) {
                            application.getOrderManager().finishOrderList();
                        }
                    });
                    return;
                }
            }
            confirmCardPayDialog();
        } else if (getAppConfig().isICCardPay()) {
            // IC card pay needs a card ID from an NFC read or a search; without one, the user is
            // told to read a card and the order is dropped.
            if (StringUtils.isNullOrTrimEmpty(cardId)) {
                showLongOrShortToast(getString(R.string.nfc_read_card_tip));
                application.getOrderManager().finishOrderList();
                return;
            }
            confirmCardPayDialog();
        } else if (getAppConfig().isCitiaoCardPay()) {
            // Magnetic-stripe pay gets its card ID from the search flow under requests 1039 and
            // 1040.
            if (StringUtils.isNullOrTrimEmpty(cardId)) {
                showLongOrShortToast(getString(R.string.card_id_empty_hint));
                application.getOrderManager().finishOrderList();
                return;
            }
            confirmCardPayDialog();
        }
        else if (getAppConfig().isCashPay()) {
            // Checked again here because the payway may have been restored from the config before
            // the client setting arrived.
            if (!cashPaySupported) {
                showLongOrShortToast(getString(R.string.payway_not_support));
                application.getOrderManager().finishOrderList();
                return;
            }
            // Cash needs no external step, so the order is submitted at once without an order
            // number.
            submitOrderPack(false, null, 1);
        } else {
            showLongOrShortToast(getString(R.string.payway_not_support));
            application.getOrderManager().finishOrderList();
        }
    }

    /**
     * Static helpers that take the activity as owner; the anonymous Runnable and Action callbacks
     * in this class reach these members through them.
     */
    static PayManualContext getPayContext(PayManualActivity owner) {
        return owner.payContext;
    }

    static void queryCardInfoFor(PayManualActivity owner, String cardId, int requestCode) {
        owner.queryCardInfo(cardId, requestCode);
    }

    static void setCardReadMode(PayManualActivity owner, boolean resetPayway) {
        owner.switchToICCardPay(resetPayway);
    }

    static void exitToLogin(PayManualActivity owner) {
        owner.logoutAndExit();
    }

    /**
     * Snapshots the keypad total and the card so that later input or a logout does not change an
     * in-flight payment, then rebuilds the order list as a single line for payFood.
     */
    private void preparePayOrder() {
        payContext = new PayManualContext();
        payContext.MbCard = memberCard;
        payContext.KeyboardInputNum = keyboardHandler.getRealTotalRaw();
        payContext.RealTotalVal = keyboardHandler.getRealTotalVal();
        payContext.SaasOrIcCardId = cardId;
        // The flow number is "dl" followed by a generated number, made once per payment and reused
        // by every retry of that payment's submit.
        payContext.SubmitTranpayFlowNo = "dl" + TradeNoGenerator.genTradeNo(100000);
        // The customer count is fixed at 1 and the list is cleared, so only this payment's line is
        // sent.
        application.getOrderManager().clearOrderList();
        application.getOrderManager().setCusCount(1);
        // payFood's own SalePrice1 gets the real total as a string before it is cloned; the
        // clone's price is then replaced by the raw keypad text, with quantity 1.
        payFood.SalePrice1 = payContext.RealTotalVal + StringUtils.emptyString();
        application.getOrderManager().cloneAndSetPreOrderFood(payFood);
        application.getOrderManager().getPreOrderFood().SalePrice1 = payContext.KeyboardInputNum;
        application.getOrderManager().getPreOrderFood().SaleQty = 1.0;
        application.getOrderManager().addPreOrderToOrderList();
    }

    /**
     * Opens the food number editor prefilled with the saved number; request 1037 also forgets the
     * cached food, so the next confirm looks it up again.
     */
    private void chooseFoodNo(int requestCode) {
        String val = getAppConfig().PayManualFoodNo;
        if (requestCode == 1037) {
            payFood = null;
            foodText.setText(StringUtils.emptyString());
        }
        PopEditorActivity.actionStartForResult(this, getString(R.string.setting_pay_manual_foodno_not_set), val, val, null, "string", requestCode);
    }

    /**
     * Selects IC card pay as payway "MC" and saves it; passing false keeps the current tip, for
     * example card info just read.
     */
    private void switchToICCardPay(boolean resetPayway) {
        paywayCode = "MC";
        getAppConfig().setICCardPay();
        saveAppConfig();
        resetPaywayButtons(resetPayway);
        icCardButton.setBackgroundResource(R.drawable.bg_cal_func_select);
        icCardButton.setTextColor(getResources().getColor(R.color.white));
    }

    /**
     * Shows the card ID from the payment snapshot; confirming under request 1033 leads to
     * submitCardPayment.
     */
    private void confirmCardPayDialog() {
        showConfirm(
                getString(R.string.pay_cards_title),
                String.format("%s%s，%s", getString(R.string.card_yccy_s), payContext.SaasOrIcCardId, getString(R.string.pay_cards_yn)),
                getString(com.sunmi.paylib.R.string.cancel),
                getString(com.sunmi.paylib.R.string.confirm),
                1033
        );
    }

    /**
     * Charges the card and submits the order in one presenter call, tagged with cardPayRequestCode
     * so that doCardSAndSubmitOrderPackSuccess and Failed recognise the result.
     */
    private void submitCardPayment() {
        paying = true;
        showLoading();
        OrderPay orderPay = new OrderPay();
        orderPay.PayNo=paywayCode;
        orderPay.PayAmt=payContext.KeyboardInputNum;
        orderPay.ChangeAmt = StringUtils.emptyString();
        orderPay.DiscAmt = StringUtils.emptyString();
        orderPay.PayCardNo = payContext.SaasOrIcCardId;
        orderPay.PayRemark = "FWYZLApp付款";
        orderPay.OutFlowNo = StringUtils.emptyString();
        // The order list JSON comes from the single line built by preparePayOrder, and the flow
        // number is the one from the payment snapshot.
        cardPresenter.doCardSAndSubmitOrderPack(orderPay, getAppConfig().DogNo, backEnabled, payContext.SaasOrIcCardId, payContext.KeyboardInputNum, cardPayRequestCode, application.getOrderManager().genOrderListJsonStr(), payContext.SubmitTranpayFlowNo, application.getLoginUser().getAccount());
    }

    /**
     * A single match is logged in directly; two or more open a list under request 1040, resolved
     * against searchedCards.
     */
    private void onSearchCardResult(List<FwyzlSearchCardInfo> cards) {
        if (cards.size() ==1) {
            cardId = cards.get(0).CardID;
            queryCardInfo(cardId, 0);
        } else {
            PopMbCardListActivity.actionStartForResult(this, getString(R.string.choose), cards, true, 1040);
        }
    }

    private void logoutAndExit() {
        application.exitAppDelayToLogin();
    }

    protected void releaseFoodDetailPresenter() {
        if (foodDetailPresenter !=null) foodDetailPresenter.onDestroy();
    }

    private void releaseClientSettingPresenter() {
        if (clientSettingPresenter!=null) clientSettingPresenter.onDestroy();
    }

    private void releaseOrderPackPresenter() {
        if (orderPackPresenter!=null) orderPackPresenter.onDestroy();
    }

    private void searchCard(String searchText) {
        showLoading();
        cardPresenter.searchCardInfo(getAppConfig().DogNo, backEnabled, searchText);
    }

    /**
     * Used for cash, after a barcode payment and for submit retries; the card ID and member number
     * come from the snapshot's card, or stay empty when no card took part.
     */
    private void submitOrderPack(final boolean retryOrPass, final String orderNo, final int retryCount) {
        String outFlowNo = StringUtils.notNullString(orderNo);
        String cardId = StringUtils.emptyString();
        String mbNo = StringUtils.emptyString();
        String inputNum = payContext.KeyboardInputNum;
        // The snapshot's card is used rather than memberCard, because the live login may have
        // changed since the payment began.
        if (payContext.MbCard != null) {
            cardId = StringUtils.notNullString(payContext.MbCard.CardID);
            mbNo = StringUtils.notNullString(payContext.MbCard.MbNo);
        }
        OrderPay payInfo = new OrderPay();
        payInfo.PayNo=paywayCode;
        payInfo.PayAmt= inputNum;
        payInfo.ChangeAmt = StringUtils.emptyString();
        payInfo.DiscAmt = StringUtils.emptyString();
        payInfo.PayCardNo = cardId;
        payInfo.PayRemark = "FWYZLApp付款";
        payInfo.OutFlowNo = outFlowNo;
        paying = true;
        if (retryOrPass) {
            showLoading();
        } else {
            showLoading();
        }
        // The result returns through submitOrderPackCallback, which ends the in-flight state and
        // handles retries.
        orderPackPresenter.submitOrderPack(payInfo, getAppConfig().DogNo, application.getLoginUser().getAccount(), cardId, mbNo, payInfo.PayAmt, application.getOrderManager().genOrderListJsonStr(), payContext.SubmitTranpayFlowNo, paywayChannel, getAppConfig().isWxPay());
    }

    /**
     * cardLoggedIn is cleared before clearTip, because the override would otherwise keep the card
     * tip on screen.
     */
    private void logoutCard() {
        updateModeLabelRes(false, R.string.card_not_login);
        memberCard = null;
        cardId = null;
        cardLoggedIn = false;
        clearTip();
    }

    /**
     * Results arrive in getCardInfoSuccess or getCardInfoFailed, which hide the loading view.
     */
    private void queryCardInfo(String cardCode, int requestCode) {
        showLoading();
        cardPresenter.getCardInfo(getAppConfig().DogNo, backEnabled, cardCode, requestCode);
    }

    /**
     * btnICCardClick runs before payLocked is set, so resetPaywayButtons can still clear the WX,
     * ALI and cash highlight; in the other order the old highlight would stay on the grayed
     * buttons.
     */
    private void lockPaywayButtons() {
        btnICCardClick();
        payLocked = true;
        wxButton.setEnabled(false);
        aliButton.setEnabled(false);
        cashButton.setEnabled(false);
        wxButton.setTextColor(getResources().getColor(R.color.gray));
        aliButton.setTextColor(getResources().getColor(R.color.gray));
        cashButton.setTextColor(getResources().getColor(R.color.gray));
    }

    /**
     * Re-enables the three buttons in plain black without highlighting any of them; the IC card
     * choice made on locking stays selected.
     */
    private void unlockPaywayButtons() {
        wxButton.setEnabled(true);
        aliButton.setEnabled(true);
        cashButton.setEnabled(true);
        wxButton.setTextColor(getResources().getColor(R.color.black));
        aliButton.setTextColor(getResources().getColor(R.color.black));
        cashButton.setTextColor(getResources().getColor(R.color.black));
        payLocked = false;
    }

    /**
     * Keeps the logged-in card's info on screen; tips clear only once no card is logged in.
     */
    @Override
    protected void clearTip() {
        if (cardLoggedIn) return;
        super.clearTip();
    }

    /**
     * Continues the barcode payment status query; results again come through payQuerying and
     * payTransFinished.
     */
    private void retryPayQuery() {
        paying = true;
        showLoading();
        barcodePayPresenter.retryQuery(2);
    }

    /**
     * Un-highlights every payway button so that the caller can highlight its own; resetPayway also
     * clears the tip, unless a card is logged in.
     */
    private void resetPaywayButtons(boolean resetPayway) {
        // While locked, WX, ALI and cash keep the gray look set by lockPaywayButtons.
        if (!payLocked) {
            wxButton.setBackgroundResource(R.drawable.bg_cal_func);
            wxButton.setTextColor(getResources().getColor(R.color.black));
            aliButton.setBackgroundResource(R.drawable.bg_cal_func);
            aliButton.setTextColor(getResources().getColor(R.color.black));
            cashButton.setBackgroundResource(R.drawable.bg_cal_func);
            cashButton.setTextColor(getResources().getColor(R.color.black));
        }
        icCardButton.setBackgroundResource(R.drawable.bg_cal_func);
        icCardButton.setTextColor(getResources().getColor(R.color.black));
        saasCardButton.setBackgroundResource(R.drawable.bg_cal_func);
        saasCardButton.setTextColor(getResources().getColor(R.color.black));
        citiaoCardButton.setBackgroundResource(R.drawable.bg_cal_func);
        citiaoCardButton.setTextColor(getResources().getColor(R.color.black));
        if (resetPayway) {
            clearTip();
        }
    }

    /**
     * Builds CRLF-separated receipt text: an optional card line, the paid amount, the points added
     * when above zero, a rule, the balance and score when given, and the time, with trailing blank
     * lines.
     */
    private String buildReceiptText(String cardId, String payAmt, double addScore, Double cardRestAmt, Double restScore) {
        final StringBuilder printText = new StringBuilder();
        printText.append("\r\n");
        if (!StringUtils.isNullOrTrimEmpty(cardId)) {
            printText.append(getString(R.string.print_card_no));
            printText.append(cardId);
            printText.append("\r\n");
        }
        printText.append(getString(R.string.print_card_s));
        printText.append(NumberFormatUtil.formatNum(payAmt, 2, false));
        printText.append("\r\n");
        // For example, zero points added leaves out the points line entirely.
        if (addScore>0) {
            printText.append(getString(R.string.print_card_add_score));
            printText.append(NumberFormatUtil.formatNum(addScore, 2, false));
            printText.append("\r\n");
        }
        printText.append("-------------------------------");
        printText.append("\r\n");
        boolean hasRest = false;
        if (cardRestAmt!=null) {
            hasRest = true;
            printText.append(getString(R.string.print_card_amt));
            printText.append(NumberFormatUtil.formatNum(cardRestAmt, 2, false));
            printText.append("\r\n");
        }
        if (restScore!=null) {
            hasRest = true;
            printText.append(getString(R.string.print_card_score));
            printText.append(NumberFormatUtil.formatNum(restScore, 2, false));
            printText.append("\r\n");
        }
        // The closing rule is only added when a balance or score line was printed; a paid amount
        // with no card gets a single rule before the time.
        if (hasRest) {
            printText.append("-------------------------------");
            printText.append("\r\n");
        }
        printText.append(getString(R.string.print_biz_time));
        printText.append(timeFormat.format(new Date()));
        printText.append("\r\n");
        printText.append("\r\n");
        printText.append("\r\n");
        printText.append("\r\n");
        return printText.toString();
    }
    
    /**
     * Prints only when a local printer is configured, as one copy, followed by the blank tail
     * lines set in the config.
     */
    private void printReceipt(String btnStr) {
        int printBillCount;
        if (getAppConfig().useLocalPrinter()) {
            printBillCount = getAppConfig().getPrtBillCount();
            printText(this, btnStr, 1, getAppConfig().PrtTailBlankLines);
        }
    }


}
