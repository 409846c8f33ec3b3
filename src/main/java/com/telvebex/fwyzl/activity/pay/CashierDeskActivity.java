/*
 * Runs the checkout screen of an order. It shows the amount due, paid and remaining, the recorded
 * and unfinished pay flows, and a grid of payways. A payway tap goes through choosePayway and
 * presenter.checkPayInfo, and on success dispatchPayway opens the matching pop-up. That pop-up's
 * result comes back in onActivityResult and is handed to a presenter call, which answers through a
 * PayCallback2 method that usually reloads the pay flows on the UI thread. The shared state is the
 * order pay context held by PayFlowManager.getDefaultManager(), where the chosen PaywayItem and
 * the used card are stored for later steps. onCreate must prepare that context and create the
 * presenter before the first loads.
 */
package com.telvebex.fwyzl.activity.pay;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import order.PayFlowManager;

import app.adapter.PayflowAdapter;
import app.adapter.PaywayAdapter;
import app.adapter.UnfinishedPayAdapter;
import app.coupon.PayWayPresenter;
import app.spannable.FoodSpanBuilder;

import com.telvebex.core.domain.FwyzlPosMbCard;
import com.telvebex.core.domain.FwyzlSearchCardInfo;
import com.telvebex.core.domain.MenuClientSetting;
import com.telvebex.core.domain.coupon.DouyinCouponItem;
import com.telvebex.core.domain.coupon.MeituanCouponItem;
import com.telvebex.core.domain.coupon.SaaSCouponItem;
import com.telvebex.core.enums.Payway;
import com.telvebex.fwyzl.activity.lakala.PopPayLakalaActivity;
import com.telvebex.fwyzl.activity.newland.PopNewlandPayActivity;
import com.telvebex.fwyzl.activity.share.BaseNfcActivity;
import com.telvebex.fwyzl.activity.share.CaptureActivity;
import com.telvebex.fwyzl.activity.share.ConfirmBoxActivity;
import com.telvebex.fwyzl.activity.share.PopInputScanActivity;
import com.telvebex.fwyzl.activity.share.PopListBaseActivity;
import com.telvebex.fwyzl.activity.share.PopMbCardListActivity;
import com.telvebex.fwyzl.activity.share.PopNumbericEditorActivity;
import com.telvebex.fwyzl.config.DebugConfig;
import com.telvebex.fwyzl.event.CaptureEvent;
import com.telvebex.fwyzl.model.DouyinPrepareResponse;
import com.telvebex.fwyzl.model.DouyinSku;
import com.telvebex.fwyzl.model.DouyinTimeCardInfo;
import com.telvebex.fwyzl.model.DouyinVerifyResponse;
import com.telvebex.fwyzl.model.MeituanCouponConsume;
import com.telvebex.fwyzl.model.MeituanCouponPrepare;
import com.telvebex.fwyzl.model.OrderPayFlow;
import com.telvebex.fwyzl.model.PaywayItem;
import com.telvebex.fwyzl.saas.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import telvebex.model.system.Action;
import com.telvebex.core.domain.Rslt;

import presenter.PayCallback2;
import presenter.PayPresenter;

import guard.PayGuard;

import util.JsonUtil;
import util.NumberFormatUtil;
import util.StringUtils;

/**
 * Implements PayCallback2 so the presenter can report back. Each callback wraps its view work in
 * runOnUiThread, so it behaves the same whatever thread the presenter reports on.
 */
public class CashierDeskActivity extends BaseNfcActivity implements PayCallback2 {
    /**
     * Request codes route each pop-up result in onActivityResult, so their values must stay
     * distinct. The value 4002 is also taken, as REQ_SAAS_COUPON + 1, for the SaaS coupon
     * confirmation. Some branches in onActivityResult compare against the literal values (15, 18,
     * 8007), so changing a constant here also means changing the matching literal there.
     */
    private static final int REQ_CAPTURE = 2001;
    private static final int REQ_SAAS_COUPON = 4001;

    private static final int REQ_PAY_FWYZL_CASH = 5008;
    private static final int REQ_PAY_SAAS_CARD = 5005;
    private static final int REQ_PAY_CSWX_CARD_SCAN = 5001;
    private static final int REQ_PAY_CSWX_CARD = 5004;
    private static final int REQ_PAY_ONLINE = 5003;
    private static final int REQ_CAPTURE_BARCODE = 2100;
    private static final int REQ_PAY_CASH = 5002;
    private static final int REQ_PAY_LAKALA = 5006;
    private static final int REQ_PAY_XINDALU = 5007;
    /**
     * Passed to showConfirm for the NFC-disabled prompt. The answer returns in onActivityResult
     * under request code 15.
     */
    private static final int DIALOG_CODE_FOR_PAY_YICHENG_CARD = 15;
    private static final int REQ_MT_COUPON_EDITOR = 2002;

    private static final int REQ_DY_COUPON_EDITOR = 3002;
    private static final int REQ_DY_TIME_CARD_EDITOR = 3003;

    private static final int REQ_DY_COUPON = 3001;
    /**
     * Used for the confirmation box that onPayFlowHistoryLoaded opens when payment is complete.
     * Its OK result is matched as 8007 and opens the submit pop-up.
     */
    private static final int REQ_SHOW_PAY_SUBMIT = 8007;
    private static final int REQ_PAY_SUBMIT = 8008;
    /**
     * Used for the member card picker. Its result is matched as 18 and its selected index goes
     * into onCardSelected.
     */
    private static final int REQ_SHOW_CARD_LIST = 18;

    private static final int REQ_SEARCH_CARD = 10;
    /**
     * Created lazily by ensurePresenter. Every load and pay method calls into it without a null
     * check, so it must exist before the first of them runs.
     */
    private PayPresenter presenter;
    private Button submitButton;
    private TextView memberInfoText;
    private TextView payTimeText;

    private TextView remainingAmountText;
    private TextView shouldAmountText;
    private TextView discountAmountText;
    private RecyclerView payFlowRecycler;
    private PayflowAdapter payFlowAdapter;
    /**
     * OrderPayFlow rows, replaced from PayFlowManager on each history load. The row click handlers
     * index into this field with the adapter position, so it must stay in step with the adapter's
     * data.
     */
    private List payFlows;
    /**
     * Unfinished online pay flows, replaced each time loadUnfinishedOnlinePayFlowHistoryCallback
     * succeeds. The check click indexes into this field.
     */
    private List unfinishedPayFlows;
    private Button floatingButton;
    private UnfinishedPayAdapter unfinishedPayFlowAdapter;

    private RecyclerView unfinishedPayFlowRecycler;
    private RecyclerView paywayRecycler;
    private PaywayAdapter paywayAdapter;
    /**
     * Starts as an empty list in onCreate so the adapter can be built before the presenter
     * delivers the real payways.
     */
    private List paywayItems;
    /**
     * Set when a coupon lookup returns exactly one coupon. It is read back when the confirmation
     * pop-up (4002) returns OK.
     */
    private SaaSCouponItem selectedSaaSCoupon;
    private TextView paidAmountText;
    /**
     * Last card search result. onCardSelected indexes into it with the position chosen in the card
     * list pop-up.
     */
    private List searchedCards;
    /**
     * Set by getPaywayListCallback and null until then. startSaaSCardPay reads the SMS-code flag
     * and the certificate from it.
     */
    private MenuClientSetting menuSetting;

    /**
     * True while a checkOrderPayflow request is outstanding. It is cleared in
     * checkOrderPayflowCallback whatever the outcome.
     */
    private boolean checkingPayFlow = false;

    /**
     * Builds a PayWayPresenter once, passing this activity twice together with the database, back
     * and NFC flags, app config and the login user's credentials. Later calls keep the existing
     * presenter.
     */
    private void ensurePresenter() {
        if (presenter == null) {
            presenter = new PayWayPresenter(this, this, application.getDatabase(), backEnabled, getAppConfig(), nfcSupported, getFWYZLApplication().getLoginUser().getAccount(), getFWYZLApplication().getLoginUser().getPassword());
        }
    }

    private void readIntentExtras() {
        getIntent();
    }

    /**
     * pos is the index returned by the card list pop-up. It follows the same path as a single
     * search hit in onCardsSearched.
     */
    private void onCardSelected(int pos) {
        FwyzlSearchCardInfo item = (FwyzlSearchCardInfo) searchedCards.get(pos);
        prepareCardPayment(item.CardID, false, item.CardType, item.SellWay);
    }

    /**
     * The cards found arrive in searchCardCallback.
     */
    private void searchMemberCard(String cardId) {
        showLoading();
        presenter.searchCard(cardId);
    }

    /**
     * NFC reads can arrive without a payway tap, so the NFC path repeats choosePayway's guards
     * here in the same order: install the NFC payway, check the zero-amount rule, offer submission
     * if already paid enough, then check the timeout. Non-NFC calls go straight to the card
     * lookup. The answer arrives in getCardInfoAndCardPaymentInfoCallback.
     */
    private void prepareCardPayment(String cardId, boolean isNfc, String cardType, String sellWay) {
        if (isNfc) {
            if (this.presenter.getNfcPaywayItem() == null) {
                showLongOrShortToast(getString(R.string.nfc_not_support_tip));
                return;
            }
            PayFlowManager payFlowManager = PayFlowManager.getDefaultManager();
            // The NFC payway is stored in the shared context so that later steps reading
            // PaywayItem, such as startSaaSCardSearch, see it.
            payFlowManager.getOrCreateOrderPayContext().PaywayItem = this.presenter.getNfcPaywayItem();
            if (!payFlowManager.allowPayAmountZero(payFlowManager.getOrCreateOrderPayContext().PaywayItem)) {
                showToastOrMsgBox(R.string.total_amount_invalid);
                return;
            } else if (payFlowManager.isPaidEnough()) {
                // Nothing is left to pay, so the card is not looked up. Confirm opens the submit
                // pop-up, and cancel uses a null listener, which just closes the dialog.
                showDialog(this, getString(R.string.message), getString(R.string.pay_zero_submit), getString(com.sunmi.paylib.R.string.confirm), getString(com.sunmi.paylib.R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        CashierDeskActivity.this.openPaySubmit();
                    }
                }, null);
                return;
            } else if (payFlowManager.isPayTimeout(getAppConfig())) {
                showLongToast(R.string.prepare_pay_time_err);
                return;
            }
        }
        showLoading();
        this.presenter.getCardInfoAndCardPaymentInfo(cardId, sellWay);
    }

    /**
     * cur is handed back unchanged through loadAndProcessPayFlowHistoryCallback to
     * onPayFlowHistoryLoaded. There, 411 allows automatic submission and any other value only
     * refreshes the screen.
     */
    private void loadPayFlowHistory(int cur) {
        this.presenter.loadAndProcessPayFlowHistory(this.application.getDatabase(), cur);
    }

    /**
     * With the debug flag set, a fake card ID is fed into onReadCardIdSuccess after 1000 ms, the
     * same entry point a real NFC read uses.
     */
    private void mockNfcReadIfDebug() {
        if (DebugConfig.MockNfcRead) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    CashierDeskActivity cashierDeskActivity = CashierDeskActivity.this;
                    cashierDeskActivity.onReadCardIdSuccess(DebugConfig.MockNfcReadCardId);
                }
            }, 1000L);
        }
    }

    // Shows the floating button while the payway list is out of view (100dp bottom margin).
    private void updateFloatingButtonVisibility() {
        // location[1] is the list's top edge in screen pixels.
        int[] location = new int[2];
        this.paywayRecycler.getLocationOnScreen(location);
        int recyclerViewTop = location[1];
        int screenHeight = getResources().getDisplayMetrics().heightPixels;
        int recyclerViewHeight = this.paywayRecycler.getHeight();
        // Threshold is the screen height minus 100dp in pixels. For example, a 1920 px screen at
        // density 2.0 gives 1920 - 200 = 1720.
        int a = screenHeight - (int) (getResources().getDisplayMetrics().density * 100.0f);
        // The list counts as visible when its top is at or above the threshold and its bottom has
        // not scrolled above the screen. Then the button is hidden (8 is GONE); otherwise it is
        // shown (0 is VISIBLE).
        if (recyclerViewTop <= a && recyclerViewTop + recyclerViewHeight >= 0) {
            this.floatingButton.setVisibility(8);
        } else {
            this.floatingButton.setVisibility(0);
        }
    }

    /**
     * The result arrives in loadUnfinishedOnlinePayFlowHistoryCallback. No loading indicator is
     * shown for this call.
     */
    private void loadUnfinishedPayFlows() {
        this.presenter.loadUnfinishedOnlinePayFlowHistory(this.application.getDatabase());
    }

    /**
     * Reloads with cur 0, which refreshes the screen without any automatic submission.
     */
    private void reloadPayFlowHistory() {
        loadPayFlowHistory(0);
    }

    /**
     * Reloads with cur 411, which lets onPayFlowHistoryLoaded open submission once the order is
     * paid enough. Callers use this after a new payment is recorded.
     */
    private void reloadPayFlows() {
        loadPayFlowHistory(411);
    }

    /**
     * Reached only from onCheckPayInfoDone, after the presenter has accepted the payway stored by
     * choosePayway. Each branch opens an input for that payway, and its request code decides how
     * onActivityResult continues. A payway matching no branch opens nothing.
     */
    private void dispatchPayway() {
        PaywayItem item = PayFlowManager.getDefaultManager().getOrCreateOrderPayContext().PaywayItem;
        if (item.getPayway() == Payway.MeituanCoupon) {
            // The scanned Mt coupon code returns under REQ_CAPTURE. When the debug flag is set,
            // the input is pre-filled with a fixed result.
            PopInputScanActivity.actionStartForResult(this, item.getRemark(), getString(R.string.mt_coupon_title), StringUtils.emptyString(), DebugConfig.MockScanMtCoupon ? DebugConfig.MockScanMtCouponResult : StringUtils.emptyString(), DebugConfig.MockScanMtCoupon ? DebugConfig.MockScanMtCouponResult : StringUtils.emptyString(), null, "int", REQ_CAPTURE, DebugConfig.MockScanMtCoupon, true);
            return;
        } else if (item.getPayway() == Payway.FwyzlCash) {
            PopPayFwyzlCashActivity.actionStartForResult(this, REQ_PAY_FWYZL_CASH);
        }
        if (item.getPayway() == Payway.DouyinCoupon) {
            PopInputScanActivity.actionStartForResult(this, item.getRemark(), getString(R.string.dy_coupon_title), StringUtils.emptyString(), DebugConfig.MockScanDyCoupon ? DebugConfig.MockScanDyCouponResult : StringUtils.emptyString(), DebugConfig.MockScanDyCoupon ? DebugConfig.MockScanDyCouponResult : StringUtils.emptyString(), null, "int", REQ_DY_COUPON, DebugConfig.MockScanDyCoupon, true);
        } else if (item.getPayway() == Payway.SaasCoupon) {
            PopInputScanActivity.actionStartForResult(this, item.getRemark(), getString(R.string.payway_saas_coupon), StringUtils.emptyString(), DebugConfig.MockSaaSCouponScan ? DebugConfig.MockSaaSCouponId : StringUtils.emptyString(), DebugConfig.MockSaaSCouponScan ? DebugConfig.MockSaaSCouponId : StringUtils.emptyString(), null, "int", REQ_SAAS_COUPON, DebugConfig.MockSaaSCouponScan, true);
        } else if (item.isQrcodePayway()) {
            // Hands the QR pop-up the remaining amount, the order's PangDingFoods and whether the
            // channel is the Wx QR type. The result comes back as REQ_PAY_ONLINE.
            PopPayQrcodeActivity.actionStartForResult(this, PayFlowManager.getDefaultManager().getNotPaidAmount(), PayFlowManager.getDefaultManager().getOrCreateOrderPayContext().PangDingFoods, item.isWxQrcodePayChannelType(), REQ_PAY_ONLINE);
        } else if (item.isBarcodePayway()) {
            // A barcode capture does not come back through onActivityResult. The decoded code is
            // posted as a CaptureEvent and handled in onEventMainThread, which matches
            // REQ_CAPTURE_BARCODE. The debug flag pushes such an event directly.
            if (DebugConfig.MockBarcodeScan) {
                CaptureActivity.mockPushHandleDecodeEvent(this, DebugConfig.MockBarcodeDynamicId, REQ_CAPTURE_BARCODE);
            } else {
                // The scanner tip looks like "remark(total-label 12.50)": the payway remark plus
                // the label and the amount still unpaid.
                String tip = String.format(Locale.CHINA, "%s(%s %s)", item.getRemark(), getString(R.string.total_pay), PayFlowManager.getDefaultManager().getNotPaidAmountString());
                checkPermissionByXX("android.permission.CAMERA", this, new Action() {
                    @Override
                    public void doAction() {
                        CaptureActivity.actionStart(CashierDeskActivity.this, tip, CashierDeskActivity.REQ_CAPTURE_BARCODE);
                    }
                });
            }
        } else if (item.getPayway() == Payway.YinLianCard) {
            // Both this branch and the next open the same pop-up, differing only in the string
            // argument. Both results return under REQ_PAY_LAKALA.
            PopPayLakalaActivity.actionStartForResult(this, "0", REQ_PAY_LAKALA);
        } else if (item.getPayway() == Payway.LakalaScan) {
            PopPayLakalaActivity.actionStartForResult(this, "1", REQ_PAY_LAKALA);
        } else if (item.getPayway() == Payway.XindaluYinLianCard) {
            PopNewlandPayActivity.actionStartForResult(this, REQ_PAY_XINDALU);
        } else if (item.getPayway() == Payway.Cash) {
            // Allows one cash flow per order. If the lookup by DogNo succeeds and finds cash
            // already used, the pop-up is refused. If the lookup itself fails, the cash pop-up
            // still opens.
            Rslt<Boolean> dbr = PayFlowManager.getDefaultManager().payFlowsContains(this.application.getDatabase(), getAppConfig().DogNo, item.getPayway());
            if (dbr.isDefaultBizSuccess() && dbr.getData().booleanValue()) {
                showToastOrMsgBox(R.string.payway_cash_used);
                return;
            }
            PopPayCashActivity.actionStartForResult(this, REQ_PAY_CASH);
        } else if (item.getPayway() == Payway.YcIcCard) {
            // With NFC on, the card ID arrives later through onReadCardIdSuccess. With NFC off, a
            // confirm dialog answers under code 15: OK opens the NFC settings, and any other
            // answer falls back to the SaaS card search.
            if (isNfcEnabled()) {
                showToastOrMsgBox(R.string.nfc_read_card_tip);
                startNfcReading();
            } else {
                showConfirm(getString(R.string.info), getString(R.string.nfc_open_confirm), getString(com.sunmi.paylib.R.string.cancel), getString(com.sunmi.paylib.R.string.ok), DIALOG_CODE_FOR_PAY_YICHENG_CARD);
            }
        } else if (item.getPayway() == Payway.YccySaaSCard) {
            // Continues through REQ_SEARCH_CARD into searchMemberCard.
            startSaaSCardSearch();
        } else if (item.getPayway() == Payway.YccyCSWxCard) {
            // The scanned member card code returns under REQ_PAY_CSWX_CARD_SCAN and goes to
            // startCSWxCardPay.
            PopInputScanActivity.actionStartForResult(this, item.getRemark(), getString(R.string.search_mb_hint), StringUtils.emptyString(), DebugConfig.MockYccyCSWxCardScan ? DebugConfig.MockYccyCSWxCardId : StringUtils.emptyString(), DebugConfig.MockYccyCSWxCardScan ? DebugConfig.MockYccyCSWxCardId : StringUtils.emptyString(), null, "string", REQ_PAY_CSWX_CARD_SCAN, DebugConfig.MockYccyCSWxCardScan, true);
        }
    }

    private void showCardInfo(boolean success, FwyzlPosMbCard card) {
        showMemberInfo(success, card);
    }

    /**
     * Called for barcode captures from onEventMainThread. It chooses the follow-up by the stored
     * payway, not by the request code.
     */
    private void onScanResultForPayway(int reqCode, String resStr) {
        PaywayItem paywayItem = PayFlowManager.getDefaultManager().getOrCreateOrderPayContext().PaywayItem;
        if (paywayItem.getPayway() == Payway.YccyCSWxCard) {
            startCSWxCardPay(resStr);
        } else if (paywayItem.getPayway() == Payway.YccySaaSCard) {
            prepareCardPayment(resStr, false, null, null);
        } else if (paywayItem.isBarcodePayway()) {
            startBarcodePay(resStr);
        }
    }

    private void startBarcodePay(String barcode) {
        PopPayBarcodeActivity.actionStartForResult(this, barcode, PayFlowManager.getDefaultManager().getNotPaidAmount(), REQ_PAY_ONLINE);
    }

    private void onUncheckCouponDone() {
        reloadPayFlowHistory();
    }

    private void onSaaSCouponChecked() {
        reloadPayFlows();
    }

    /**
     * Callers pass only non-empty lists. A single card skips the picker; several cards open the
     * picker, and the list is kept so the chosen index can be resolved.
     */
    private void onCardsSearched(List cards) {
        this.searchedCards = cards;
        if (cards.size() == 1) {
            FwyzlSearchCardInfo item = (FwyzlSearchCardInfo) cards.get(0);
            prepareCardPayment(item.CardID, false, item.CardType, item.SellWay);
        } else {
            PopMbCardListActivity.actionStartForResult(this, getString(R.string.choose), cards, true, REQ_SHOW_CARD_LIST);
        }
    }

    private void onRefundByCardDone() {
        reloadPayFlowHistory();
    }

    private void onFwyzlCashPaid() {
        reloadPayFlows();
    }

    /**
     * Only the received amount comes from the pop-up; onActivityResult passes empty strings for
     * the amount due and the change. The timeout check means no charge is sent once the pay window
     * has expired.
     */
    private void submitFwyzlCashPayment(String shouldPay, String receivedAmt, String changeAmt) {
        if (PayFlowManager.getDefaultManager().isPayTimeout(getAppConfig())) {
            showLongToast(R.string.prepare_pay_time_err);
            return;
        }
        showLoading();
        this.presenter.payByFwyzlCash(shouldPay, receivedAmt, changeAmt);
    }

    /**
     * batchSubmit is true for the time-card editor result and false for the per-certificate coupon
     * editor.
     */
    private void consumeDyCouponAction(String verifyToken, String comboCount, boolean batchSubmit) {
        if (PayFlowManager.getDefaultManager().isPayTimeout(getAppConfig())) {
            showLongToast(R.string.prepare_pay_time_err);
            return;
        }
        showLoading();
        this.presenter.consumeDyCoupon(verifyToken, comboCount, batchSubmit);
    }

    private void onDyCouponConsumed() {
        reloadPayFlows();
    }

    /**
     * The payway is stored before any guard runs, so it stays selected even if a guard rejects it,
     * and dispatchPayway later reads it from there. Guards in order: the zero-amount rule, the
     * paid-enough offer to submit, then the timeout. Only when all pass is the payway's PayNo
     * checked with the presenter.
     */
    private void choosePayway(PaywayItem paywayItem) {
        PayFlowManager.getDefaultManager().getOrCreateOrderPayContext().PaywayItem = paywayItem;
        if (!PayFlowManager.getDefaultManager().allowPayAmountZero(paywayItem)) {
            showToastOrMsgBox(R.string.total_amount_invalid);
        } else if (PayFlowManager.getDefaultManager().isPaidEnough()) {
            showDialog(this, getString(R.string.message), getString(R.string.pay_zero_submit), getString(com.sunmi.paylib.R.string.confirm), getString(com.sunmi.paylib.R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    CashierDeskActivity.this.openPaySubmit();
                }
            }, null);
        } else if (PayFlowManager.getDefaultManager().isPayTimeout(getAppConfig())) {
            showLongToast(R.string.prepare_pay_time_err);
        } else {
            showLoading();
            this.presenter.checkPayInfo(paywayItem.getPayNo());
        }
    }

    private void onCheckPayInfoDone() {
        dispatchPayway();
    }

    /**
     * refresh reloads both lists, with pay flows using 411. isMixOnline alone reloads only the
     * unfinished list. If both are false, nothing is reloaded.
     */
    private void onCheckOrderPayFlowDone(boolean refresh, boolean isMixOnline) {
        if (refresh || isMixOnline) {
            loadUnfinishedPayFlows();
            if (refresh) {
                reloadPayFlows();
            }
        }
    }

    private void onOrderPayFlowCancelled() {
        reloadPayFlowHistory();
    }

    // Only one pay flow check may run at a time; the callback clears the flag.
    private void checkOrderPayFlowAction(OrderPayFlow flow, int index) {
        showLoading();
        if (this.checkingPayFlow) {
            return;
        }
        this.checkingPayFlow = true;
        this.presenter.checkOrderPayflow(flow, index);
    }

    /**
     * The click handler reads the unfinishedPayFlows field at click time, so it sees the latest
     * list assigned in onUnfinishedPayFlowsLoaded. Auto-measure with nested scrolling off lets the
     * list size to all its rows inside the outer NestedScrollView.
     */
    private void setupUnfinishedList() {
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setAutoMeasureEnabled(true);
        this.unfinishedPayFlowRecycler.setLayoutManager(layoutManager);
        this.unfinishedPayFlowAdapter = new UnfinishedPayAdapter(this, this.unfinishedPayFlows, new UnfinishedPayAdapter.OnCheckClickListener() {
            @Override
            public void onCheckClick(int position) {
                CashierDeskActivity cashierDeskActivity = CashierDeskActivity.this;
                cashierDeskActivity.checkOrderPayFlowAction((OrderPayFlow) cashierDeskActivity.unfinishedPayFlows.get(position), position);
            }
        });
        this.unfinishedPayFlowRecycler.setAdapter(this.unfinishedPayFlowAdapter);
        this.unfinishedPayFlowRecycler.setHasFixedSize(false);
        this.unfinishedPayFlowRecycler.setNestedScrollingEnabled(false);
    }

    /**
     * Amounts, rows and the floating button are refreshed on every load. Submission is offered
     * only when cur is 411 and the order is paid enough, so a plain reload after a delete or
     * cancel never submits. With manual submit, a confirmation box returns 8007 and OK opens the
     * submit pop-up; otherwise the pop-up opens at once.
     */
    private void onPayFlowHistoryLoaded(int cur) {
        refreshAmountViews();
        this.payFlows = PayFlowManager.getDefaultManager().getPayFlows();
        this.payFlowAdapter.refreshData(this.payFlows);
        updateFloatingButtonVisibility();
        if (cur == 411 && PayFlowManager.getDefaultManager().isPaidEnough()) {
            if (PayFlowManager.getDefaultManager().ManualSubmitToClient()) {
                ConfirmBoxActivity.actionStart(this, getString(R.string.message), getString(R.string.pay_zero_submit2), getString(com.sunmi.paylib.R.string.cancel), getString(com.sunmi.paylib.R.string.confirm), null, true, 5, REQ_SHOW_PAY_SUBMIT);
            } else {
                openPaySubmit();
            }
        }
    }

    /**
     * The amount due, cash received and change come from the cash pop-up's result.
     */
    private void submitCashPayment(String shouldPay, String receivedAmt, String changeAmt) {
        if (PayFlowManager.getDefaultManager().isPayTimeout(getAppConfig())) {
            showLongToast(R.string.prepare_pay_time_err);
            return;
        }
        showLoading();
        this.presenter.payByCash(shouldPay, receivedAmt, changeAmt);
    }

    private void onPayByCashDone() {
        reloadPayFlows();
    }

    private void startCSWxCardPay(String cardCode) {
        PopPayCSWxCardActivity.actionStartForResult(this, cardCode, REQ_PAY_CSWX_CARD);
    }

    /**
     * The NFC payway is enabled only when the presenter reports one in the list.
     */
    private void onPaywayListLoaded(boolean isGenIcPayway, List<PaywayItem> items) {
        if (isGenIcPayway) {
            enableNfcPayway();
        }
        this.paywayItems = items;
        refreshPaywayList();
    }

    /**
     * Three-column grid. Tapping an item goes to choosePayway.
     */
    private void setupPaywayList() {
        GridLayoutManager layoutManager = new GridLayoutManager(this, 3);
        layoutManager.setAutoMeasureEnabled(true);
        this.paywayRecycler.setLayoutManager(layoutManager);
        this.paywayAdapter = new PaywayAdapter(this, this.paywayItems, new PaywayAdapter.PaywaySelectListener() {
            @Override
            public void onPaywaySelected(PaywayItem paywayItem) {
                CashierDeskActivity.this.choosePayway(paywayItem);
            }
        });
        this.paywayRecycler.setAdapter(this.paywayAdapter);
        this.paywayRecycler.setHasFixedSize(false);
        this.paywayRecycler.setNestedScrollingEnabled(false);
    }

    private void onMtCouponConsumed() {
        reloadPayFlows();
    }

    /**
     * Order matters. The pay context is prepared before initViews and refreshAmountViews read it.
     * The views are found before the setup methods use the recycler fields. The presenter is
     * created before the three loads that call into it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cashier_desk);
        readIntentExtras();
        // Registered before any capture can start, so barcode events posted by CaptureActivity
        // reach onEventMainThread.
        EventBus.getDefault().register(this);
        PayFlowManager.getDefaultManager().prepareToPay(this.application, getAppConfig());
        this.paywayItems = new ArrayList();
        initViews();
        refreshAmountViews();
        setupPayFlowList();
        setupUnfinishedList();
        setupPaywayList();
        // Screen positions are only meaningful after layout, so the button check is repeated on
        // every global layout pass.
        this.paywayRecycler.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                CashierDeskActivity.this.updateFloatingButtonVisibility();
            }
        });
        initNfc(getAppConfig());
        ensurePresenter();
        reloadPayFlowHistory();
        loadUnfinishedPayFlows();
        loadPaywayList();
        mockNfcReadIfDebug();
    }

    private void loadPaywayList() {
        showLoading();
        this.presenter.getPaywayList();
    }

    /**
     * The title depends on StepPay. Both navigation handlers leave through handleBackPressed,
     * which finishes with a cancel result.
     */
    private void initViews() {
        if (PayFlowManager.getDefaultManager().getOrCreateOrderPayContext().StepPay) {
            initToolbar(getString(R.string.choose_payway_step_pay)).setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (CashierDeskActivity.this.handleBackPressed()) {
                        CashierDeskActivity.this.exitWithCancel();
                    }
                }
            });
        } else {
            initToolbar(getString(R.string.choose_payway2)).setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (CashierDeskActivity.this.handleBackPressed()) {
                        CashierDeskActivity.this.exitWithCancel();
                    }
                }
            });
        }
        this.paywayRecycler = (RecyclerView) findViewById(R.id.paywayListRecycler);
        this.payFlowRecycler = (RecyclerView) findViewById(R.id.payflowListRecycler);
        this.unfinishedPayFlowRecycler = (RecyclerView) findViewById(R.id.unFinishedPayflowListRecycler);
        final TextView paymentMethodTitle = (TextView) findViewById(R.id.payment_method_title);
        this.shouldAmountText = (TextView) findViewById(R.id.tvAmount);
        this.paidAmountText = (TextView) findViewById(R.id.tvPaidAmount);
        this.remainingAmountText = (TextView) findViewById(R.id.tvRemainingAmount);
        this.discountAmountText = (TextView) findViewById(R.id.tvDiscountAmount);
        this.submitButton = (Button) findViewById(R.id.btnSubmit);
        this.payTimeText = (TextView) findViewById(R.id.tvPayTime);
        this.memberInfoText = (TextView) findViewById(R.id.tvMemberInfo);
        // INVISIBLE (4) keeps the countdown's space in the layout while hiding it in KuaiCanMode.
        if (getAppConfig().isKuaiCanMode()) {
            this.payTimeText.setVisibility(4);
        } else {
            this.payTimeText.setVisibility(0);
        }
        // The tick drives onTick, which rewrites the countdown. It is stopped in onPause and
        // restarted in onResume.
        startTick();
        // The button is shown only while the order is paid enough (see refreshAmountViews).
        this.submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CashierDeskActivity.this.openPaySubmit();
            }
        });
        final NestedScrollView scrollView = (NestedScrollView) findViewById(R.id.nested_scroll_view);
        this.floatingButton = (Button) findViewById(R.id.floating_button);
        scrollView.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                CashierDeskActivity.this.updateFloatingButtonVisibility();
            }
        });
        // Scrolls to the payment method title and hides itself. The scroll listener may show it
        // again.
        this.floatingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scrollView.smoothScrollTo(0, paymentMethodTitle.getTop());
                CashierDeskActivity.this.floatingButton.setVisibility(8);
            }
        });
        updateFloatingButtonVisibility();
    }

    private void queryMtCouponInfo(String inputVal) {
        showLoading();
        this.presenter.getMtCouponInfo(inputVal);
    }

    private void onUnfinishedPayFlowsLoaded(List payFlows) {
        this.unfinishedPayFlows = payFlows;
        this.unfinishedPayFlowAdapter.refreshData(payFlows);
        updateFloatingButtonVisibility();
    }

    /**
     * Refreshes the pay flows without auto-submit, then opens the card pay pop-up. An SMS code is
     * required only when menuSetting has "Y"; with no setting yet, no code is required and the
     * certificate is null.
     */
    private void startSaaSCardPay() {
        reloadPayFlowHistory();
        PopPaySaaSMbCardActivity.actionStartForResult(this, menuSetting != null ? "Y".equals(menuSetting.IcCardSaleNeedSmsCode) : false, menuSetting != null ? menuSetting.Cert : null, REQ_PAY_SAAS_CARD);
    }

    private void queryDyCouponInfo(String inputVal) {
        showLoading();
        this.presenter.getDyCouponInfo(inputVal);
    }

    /**
     * A null or empty list shows nothing, and more than one coupon shows a message. Exactly one
     * coupon is stored and sent as JSON to the confirmation pop-up under 4002, whose OK result
     * checks that stored coupon.
     */
    private void onSaaSCouponListLoaded(List list) {
        if (list != null) {
            if (!list.isEmpty()) {
                if (list.size() > 1) {
                    showMessageBox(getString(R.string.coupon_not_unique), true);
                    return;
                }
                this.selectedSaaSCoupon = (SaaSCouponItem) list.get(0);
                String jsonData = JsonUtil.defaultInstance().toJson(this.selectedSaaSCoupon);
                PopPaySaaSCouponActivity.actionStartForResult(this, jsonData, REQ_SAAS_COUPON + 1);
            }
        }
    }

    /**
     * The editor's minimum and start value are max(minConsume, 1), and its maximum is the coupon
     * count. For example, minConsume 0 and count 3 give a range of 1..3 starting at 1. The result
     * returns under REQ_MT_COUPON_EDITOR.
     */
    private void showMtCouponEditor(MeituanCouponPrepare prepare, String verifyToken) {
        if (!prepare.vourcher && !StringUtils.isNullOrTrimEmpty(prepare.thirdProductId)) {
            PayFlowManager.getDefaultManager().foodExistInBillList(prepare.thirdProductId);
        }
        PopNumbericEditorActivity.actionStartForResult(this, getString(R.string.mt_coupon_title), String.format(getString(R.string.coupon_tip), prepare.dealTitle, "" + prepare.count), "  " + String.format(getString(R.string.coupon_value), "  " + NumberFormatUtil.getShortString(prepare.dealValue)), getString(R.string.consume_cp), Math.max(prepare.minConsume, 1), prepare.count, Math.max(prepare.minConsume, 1), REQ_MT_COUPON_EDITOR, verifyToken);
    }

    private void cancelOrderPayFlowAction(OrderPayFlow flow, int index) {
        showLoading();
        this.presenter.cancelOrderPayflow(flow, index);
    }

    /**
     * Reads the first certificate only; the empty case is filtered out in getDyCouponInfoCallback.
     * A time card allows 1 up to the remaining uses, for example times_count 10 and times_used 3
     * give 7, and returns under REQ_DY_TIME_CARD_EDITOR.
     */
    private void showDyCouponEditor(DouyinPrepareResponse douyinPrepareResponse) {
        DouyinSku sku = douyinPrepareResponse.data.certificates.get(0).sku;
        if (douyinPrepareResponse.data.certificates.get(0).time_card != null) {
            DouyinTimeCardInfo timeCard = douyinPrepareResponse.data.certificates.get(0).time_card;
            // market_price is in fen and is converted to yuan, then parsed with 0.0 as the
            // fallback. For example, 1990 fen shows as a value of 19.9.
            PopNumbericEditorActivity.actionStartForResult(this, getString(R.string.dy_coupon_title), String.format(getString(R.string.coupon_time_tip), sku.title, "" + (timeCard.times_count - timeCard.times_used)), "  " + String.format(getString(R.string.coupon_value), "  " + NumberFormatUtil.getShortString(StringUtils.parseToDouble(StringUtils.convertFenToYuan(sku.market_price), 0.0d))), getString(R.string.consume_cp), 1.0d, timeCard.times_count - timeCard.times_used, 1.0d, REQ_DY_TIME_CARD_EDITOR, douyinPrepareResponse.data.verify_token);
            return;
        }
        if (sku.groupon_type == 1 && !StringUtils.isNullOrTrimEmpty(sku.third_sku_id)) {
            PayFlowManager.getDefaultManager().foodExistInBillList(sku.third_sku_id);
        }
        // A plain coupon lets the user consume 1 up to the number of certificates. It returns
        // under REQ_DY_COUPON_EDITOR.
        PopNumbericEditorActivity.actionStartForResult(this, getString(R.string.dy_coupon_title), String.format(getString(R.string.coupon_tip), sku.title, "" + douyinPrepareResponse.data.certificates.size()), "  " + String.format(getString(R.string.coupon_value), "  " + NumberFormatUtil.getShortString(StringUtils.parseToDouble(StringUtils.convertFenToYuan(sku.market_price), 0.0d))), getString(R.string.consume_cp), 1.0d, douyinPrepareResponse.data.certificates.size(), 1.0d, REQ_DY_COUPON_EDITOR, douyinPrepareResponse.data.verify_token);
    }

    private void deletePayFlowAction(OrderPayFlow flow, int index) {
        showLoading();
        this.presenter.deleteOrderPayflow(flow, index);
    }

    /**
     * Hands the adapter the current list, then redraws all items.
     */
    private void refreshPaywayList() {
        this.paywayAdapter.updateDataSource(this.paywayItems);
        this.paywayAdapter.notifyDataSetChanged();
    }

    private void openPaySubmit() {
        PopPaySubmitActivity.actionStartForResult(this, REQ_PAY_SUBMIT);
    }

    private void consumeMtCouponAction(String extInfo, String verifyToken) {
        if (PayFlowManager.getDefaultManager().isPayTimeout(getAppConfig())) {
            showLongToast(R.string.prepare_pay_time_err);
            return;
        }
        showLoading();
        this.presenter.consumeMtCoupon(extInfo, verifyToken);
    }

    private void onMtCouponCancelled() {
        reloadPayFlowHistory();
    }

    private void checkSaaSCouponAction(SaaSCouponItem item) {
        if (PayFlowManager.getDefaultManager().isPayTimeout(getAppConfig())) {
            showLongToast(R.string.prepare_pay_time_err);
            return;
        }
        showLoading();
        this.presenter.checkSaaSCoupon(item);
    }

    /**
     * On success the name and card ID are shown on two lines. Failure or a null card clears and
     * hides the text (8 is GONE).
     */
    private void showMemberInfo(boolean success, FwyzlPosMbCard data) {
        if (!success || data == null) {
            this.memberInfoText.setText(StringUtils.emptyString());
            this.memberInfoText.setVisibility(8);
        } else {
            this.memberInfoText.setText(String.format(Locale.getDefault(), "%s\n%s", data.MbName, data.CardID));
            this.memberInfoText.setVisibility(0);
        }
    }

    /**
     * Each row offers cancel and delete. Both resolve the row through the payFlows field at click
     * time.
     */
    private void setupPayFlowList() {
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setAutoMeasureEnabled(true);
        this.payFlowRecycler.setLayoutManager(layoutManager);
        this.payFlowAdapter = new PayflowAdapter(this, this.payFlows, new PayflowAdapter.PayflowActionListener() {
            @Override
            public void onCancelClick(int position) {
                CashierDeskActivity cashierDeskActivity = CashierDeskActivity.this;
                cashierDeskActivity.cancelOrderPayFlowAction((OrderPayFlow) cashierDeskActivity.payFlows.get(position), position);
            }

            @Override
            public void onDeleteClick(int position) {
                CashierDeskActivity cashierDeskActivity = CashierDeskActivity.this;
                cashierDeskActivity.deletePayFlowAction((OrderPayFlow) cashierDeskActivity.payFlows.get(position), position);
            }
        });
        this.payFlowRecycler.setAdapter(this.payFlowAdapter);
        this.payFlowRecycler.setHasFixedSize(false);
        this.payFlowRecycler.setNestedScrollingEnabled(false);
    }

    private void onDyCouponCanceled() {
        reloadPayFlowHistory();
    }

    private void releasePresenter() {
        if (this.presenter != null) {
            this.presenter.onDestroy();
        }
    }

    /**
     * The amount due is taken from the used payment info. Paid and remaining come from
     * PayFlowManager, each drawn as "label: amount". This is the only place the submit button's
     * visibility is set, tied to isPaidEnough.
     */
    private void refreshAmountViews() {
        FoodSpanBuilder.setAmountText(this, this.shouldAmountText, PayFlowManager.getDefaultManager().getOrCreateOrderPayContext().getUsedPaymentInfo().getShouldAmt(), 38, 24, R.color.ele_red);
        FoodSpanBuilder.setAmountText(this, this.discountAmountText, String.format(Locale.getDefault(), "%s: ", getString(R.string.title_discount2)), PayFlowManager.getDefaultManager().getOrCreateOrderPayContext().getUsedPaymentInfo().getMbDiscAmt(), 16, 12, R.color.txt_black);
        FoodSpanBuilder.setAmountText(this, this.paidAmountText, String.format(Locale.getDefault(), "%s: ", getString(R.string.paid_amt2)), PayFlowManager.getDefaultManager().getTotalPaidAmountString(), 16, 12, R.color.txt_black);
        FoodSpanBuilder.setAmountText(this, this.remainingAmountText, String.format(Locale.getDefault(), "%s: ", getString(R.string.daifu)), PayFlowManager.getDefaultManager().getNotPaidAmountString(), 16, 12, R.color.orange);
        if (PayFlowManager.getDefaultManager().isPaidEnough()) {
            this.submitButton.setVisibility(0);
        } else {
            this.submitButton.setVisibility(8);
        }
    }

    /**
     * The scanned code is passed as the second argument with an empty first argument and type 0.
     * The result arrives in getSaaSCouponListCallback.
     */
    private void loadSaaSCouponList(String rmk, int type) {
        showLoading();
        this.presenter.getSaaSCouponList(StringUtils.emptyString(), rmk, type);
    }

    private void exitWithCancel() {
        finishWithCancelResult();
    }

    /**
     * Same pattern as most callbacks: hide loading, show the error in a message box, and run the
     * follow-up on the UI thread on success.
     */
    @Override
    public void refundByCardCallback(boolean isSuccess, String msg) {
        hideLoading();
        if (!isSuccess) {
            showMessageBox(msg, true);
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    CashierDeskActivity.this.onRefundByCardDone();
                }
            });
        }
    }

    @Override
    public void payByFwyzlCashCallback(boolean isSuccess, String msg) {
        hideLoading();
        if (!isSuccess) {
            showMessageBox(msg, true);
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    CashierDeskActivity.this.onFwyzlCashPaid();
                }
            });
        }
    }

    @Override
    public void getDyCouponInfoCallback(final DouyinPrepareResponse prepareRsp, String qrcode, String appId, String couponTypeName, boolean success, String msg) {
        hideLoading();
        // A failure shows the message, and success continues on the UI thread.
        if (!success) {
            showMessageBox(msg, true);
        } else if (prepareRsp.data.certificates.isEmpty()) {
            showLongOrShortToast(getString(R.string.coupon_empty));
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    CashierDeskActivity.this.showDyCouponEditor(prepareRsp);
                }
            });
        }
    }

    /**
     * Success leads to dispatchPayway, which opens the input for the stored payway.
     */
    @Override
    public void checkPayInfoCallback(boolean isSuccess, String msg) {
        hideLoading();
        if (!isSuccess) {
            showMessageBox(msg, true, true, 5);
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    CashierDeskActivity.this.onCheckPayInfoDone();
                }
            });
        }
    }

    @Override
    public void consumeMtCouponCallback(MeituanCouponConsume consumeResult, String qrcode, String appId, String couponTypeName, List<MeituanCouponItem> couponItems, boolean success, String msg, int confirmType) {
        hideLoading();
        if (!success) {
            showMessageBox(msg, true);
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    CashierDeskActivity.this.onMtCouponConsumed();
                }
            });
        }
    }

    @Override
    public void checkSaaSCouponCallback(boolean success, String msg, String couponTypeName) {
        hideLoading();
        if (!success) {
            showMessageBox(msg, true);
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    CashierDeskActivity.this.onSaaSCouponChecked();
                }
            });
        }
    }

    @Override
    public void cancelMtCouponCallback(String couponTypeName, String verifyToken, boolean success, String msg, boolean consumeCountConfirm, int reservedCouponCountInBillList, Object count) {
        hideLoading();
        if (!success) {
            showMessageBox(msg, true);
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    CashierDeskActivity.this.onMtCouponCancelled();
                }
            });
        }
    }

    @Override
    public void cancelDyCouponCallback(String verifyToken, boolean success, String msg, int reservedCouponCountInBillList) {
        hideLoading();
        if (!success) {
            showMessageBox(msg, true);
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    CashierDeskActivity.this.onDyCouponCanceled();
                }
            });
        }
    }

    @Override
    public void getSaaSCouponListCallback(boolean success, String msg, int confirmType, List<SaaSCouponItem> items) {
        hideLoading();
        if (!success) {
            showMessageBox(msg, true);
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    CashierDeskActivity.this.onSaaSCouponListLoaded(items);
                }
            });
        }
    }

    /**
     * A failed load is ignored and the previous list stays. There is no hideLoading because this
     * load never shows loading.
     */
    @Override
    public void loadUnfinishedOnlinePayFlowHistoryCallback(boolean isSuccess, List<OrderPayFlow> items) {
        if (!isSuccess) {
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                CashierDeskActivity.this.onUnfinishedPayFlowsLoaded(items);
            }
        });
    }

    /**
     * A null or empty result on success is reported as a failed search, so onCardsSearched always
     * gets at least one card.
     */
    @Override
    public void searchCardCallback(boolean success, String msg, List<FwyzlSearchCardInfo> cards) {
        hideLoading();
        if (!success) {
            showLongOrShortToast(msg);
        } else if (cards != null && !cards.isEmpty()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    CashierDeskActivity.this.onCardsSearched(cards);
                }
            });
        } else {
            showLongOrShortToast(getString(R.string.search_mb_failed));
        }
    }

    @Override
    public void payByCashCallback(boolean success, String msg) {
        hideLoading();
        if (!success) {
            showMessageBox(msg, true);
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    CashierDeskActivity.this.onPayByCashDone();
                }
            });
        }
    }

    /**
     * The flag is cleared and the message shown whether the check succeeded or not, so a new check
     * can start afterwards.
     */
    @Override
    public void checkOrderPayflowCallback(boolean refresh, final boolean isMixOnline, String msg, int positionInRecyclerView) {
        hideLoading();
        this.checkingPayFlow = false;
        showLongOrShortToast(msg);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                CashierDeskActivity.this.onCheckOrderPayFlowDone(refresh, isMixOnline);
            }
        });
    }

    @Override
    public void cancelOrderPayflowCallback(boolean success, String msg, int positionInRecyclerView) {
        hideLoading();
        if (!success) {
            showLongOrShortToast(msg);
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    CashierDeskActivity.this.onOrderPayFlowCancelled();
                }
            });
        }
    }

    /**
     * The card is stored in the shared context before success is checked, so a failed lookup
     * replaces any earlier card with whatever was passed. The member line is updated first, and
     * only on success does the card pay pop-up open. The two posts run in that order.
     */
    @Override
    public void getCardInfoAndCardPaymentInfoCallback(boolean success, String msg, FwyzlPosMbCard mbCard) {
        PayFlowManager.getDefaultManager().getOrCreateOrderPayContext().UsedCardInfo = mbCard;
        hideLoading();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                CashierDeskActivity.this.showCardInfo(success, mbCard);
            }
        });
        if (!success) {
            showLongOrShortToast(msg);
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    CashierDeskActivity.this.startSaaSCardPay();
                }
            });
        }
    }

    /**
     * menuSetting is stored before the UI hop so that startSaaSCardPay can read it later.
     */
    @Override
    public void getPaywayListCallback(List<PaywayItem> items, boolean isGenIcPayway, MenuClientSetting setting) {
        this.menuSetting = setting;
        hideLoading();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                CashierDeskActivity.this.onPaywayListLoaded(isGenIcPayway, items);
            }
        });
    }

    /**
     * A lookup reporting count 0 shows the empty-coupon toast instead of the editor.
     */
    @Override
    public void getMtCouponInfoCallback(MeituanCouponPrepare couponPrepare, String qrcode, String couponTypeName, boolean success, String msg) {
        hideLoading();
        if (!success) {
            showMessageBox(msg, true);
        } else if (couponPrepare.count == 0) {
            showLongOrShortToast(getString(R.string.coupon_empty));
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    CashierDeskActivity.this.showMtCouponEditor(couponPrepare, couponTypeName);
                }
            });
        }
    }

    /**
     * Reloading only calls the presenter, and the view work happens later in its own UI-thread
     * callback.
     */
    @Override
    public void deleteOrderPayflowCallback(boolean success, String msg, int positionInRecyclerView) {
        hideLoading();
        if (success) {
            reloadPayFlowHistory();
        } else {
            showLongOrShortToast(msg);
        }
    }

    /**
     * cur is passed through so that onPayFlowHistoryLoaded knows whether to offer submission.
     */
    @Override
    public void loadAndProcessPayFlowHistoryCallback(boolean isSuccess, final int cur) {
        if (!isSuccess) {
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                CashierDeskActivity.this.onPayFlowHistoryLoaded(cur);
            }
        });
    }

    @Override
    public void consumeDyCouponCallback(DouyinVerifyResponse consumeResult, String qrcode, List<String> certificateIds, String appId, List<DouyinCouponItem> couponItems, String couponTypeName, boolean success, String msg, boolean confirmConsume, int reservedCouponCountInBillList) {
        hideLoading();
        if (!success) {
            showMessageBox(msg, true);
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    CashierDeskActivity.this.onDyCouponConsumed();
                }
            });
        }
    }

    /**
     * resultCode -1 is Activity.RESULT_OK. Most branches continue only on OK and ignore a
     * cancelled pop-up.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQ_SEARCH_CARD) {
            if (resultCode == -1) {
                String val = PopInputScanActivity.getVal(data);
                if (!StringUtils.isNullOrTrimEmpty(val)) {
                    searchMemberCard(val);
                }
            }
        } else if (requestCode == 4002) {
            if (resultCode == -1) {
                checkSaaSCouponAction(this.selectedSaaSCoupon);
            }
        } else if (requestCode == 13) {
            if (resultCode == -1) {
                showMessageBox(getString(R.string.coupon_used_need_cancel_tip), true);
            } else {
                exitWithCancel();
            }
        } else if (requestCode == 15) {
            if (resultCode == -1) {
                openNfcSettings();
            } else {
                startSaaSCardSearch();
            }
        } else if (requestCode == 18) {
            if (resultCode == -1) {
                onCardSelected(PopListBaseActivity.getSelectedIndex(data));
            }
        } else if (requestCode == REQ_CAPTURE) {
            if (resultCode == -1) {
                String val2 = PopInputScanActivity.getVal(data);
                // With the debug flag, the fixed result replaces whatever the pop-up returned. A
                // blank value stops the flow.
                if (DebugConfig.MockScanMtCoupon) {
                    val2 = DebugConfig.MockScanMtCouponResult;
                }
                if (StringUtils.isNullOrTrimEmpty(val2)) {
                    return;
                }
                queryMtCouponInfo(val2);
            }
        } else if (requestCode == REQ_MT_COUPON_EDITOR) {
            if (resultCode == -1) {
                consumeMtCouponAction(PopNumbericEditorActivity.getExtInfo(data), PopNumbericEditorActivity.getVal(data));
            }
        } else if (requestCode == REQ_DY_COUPON_EDITOR) {
            if (resultCode == -1) {
                consumeDyCouponAction(PopNumbericEditorActivity.getExtInfo(data), PopNumbericEditorActivity.getVal(data), false);
            }
        } else if (requestCode == REQ_DY_TIME_CARD_EDITOR) {
            if (resultCode == -1) {
                consumeDyCouponAction(PopNumbericEditorActivity.getExtInfo(data), PopNumbericEditorActivity.getVal(data), true);
            }
        } else if (requestCode == REQ_DY_COUPON) {
            if (resultCode == -1) {
                String val3 = PopInputScanActivity.getVal(data);
                if (DebugConfig.MockScanDyCoupon) {
                    val3 = DebugConfig.MockScanDyCouponResult;
                }
                if (StringUtils.isNullOrTrimEmpty(val3)) {
                    return;
                }
                queryDyCouponInfo(val3);
            }
        } else if (requestCode == REQ_SAAS_COUPON) {
            if (resultCode == -1) {
                String val4 = PopInputScanActivity.getVal(data);
                if (DebugConfig.MockSaaSCouponScan) {
                    val4 = DebugConfig.MockSaaSCouponId;
                }
                if (StringUtils.isNullOrTrimEmpty(val4)) {
                    return;
                }
                loadSaaSCouponList(val4, 0);
            }
        } else if (requestCode == REQ_PAY_SAAS_CARD || requestCode == REQ_PAY_CSWX_CARD) {
            if (resultCode == -1) {
                reloadPayFlows();
            }
        } else if (requestCode == REQ_PAY_CSWX_CARD_SCAN) {
            if (resultCode == -1) {
                String val5 = PopInputScanActivity.getVal(data);
                if (!StringUtils.isNullOrTrimEmpty(val5)) {
                    startCSWxCardPay(val5);
                }
            }
        } else if (requestCode == REQ_PAY_CASH) {
            if (resultCode == -1) {
                String shouldPay = PopPayCashActivity.getShouldPay(data);
                String changeAmt = PopPayCashActivity.getChangeAmt(data);
                submitCashPayment(shouldPay, PopPayCashActivity.getCashAmt(data), changeAmt);
            }
        } else if (requestCode == REQ_PAY_FWYZL_CASH) {
            if (resultCode == -1) {
                String receivedAmt = PopPayFwyzlCashActivity.getCashAmt(data);
                // Empty strings are sent for the amount due and the change; only the received
                // amount is used.
                submitFwyzlCashPayment(StringUtils.emptyString(), receivedAmt, StringUtils.emptyString());
            }
        } else if (requestCode == REQ_PAY_ONLINE) {
            if (resultCode == -1) {
                reloadPayFlows();
            } else {
                loadUnfinishedPayFlows();
            }
        } else if (requestCode == REQ_PAY_LAKALA) {
            if (resultCode == -1) {
                reloadPayFlows();
            }
        } else if (requestCode == REQ_PAY_XINDALU) {
            if (resultCode == -1) {
                reloadPayFlows();
            }
        } else if (requestCode == 8007 && resultCode == -1) {
            openPaySubmit();
        }
    }

    @Override
    public void uncheckSaaSCouponCallback(boolean success, String msg, String couponTypeName) {
        hideLoading();
        if (!success) {
            showMessageBox(msg, true);
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    CashierDeskActivity.this.onUncheckCouponDone();
                }
            });
        }
    }

    /**
     * Finishes the capture screen and drops the event's reference to it. Blank results are
     * ignored, and only barcode captures continue, and only when PayGuard.canProceed() returns
     * true.
     */
    @Subscribe
    public void onEventMainThread(CaptureEvent event) {
        if (event.captureActivity != null) {
            event.captureActivity.finish();
            event.captureActivity = null;
        }
        if (StringUtils.isNullOrTrimEmpty(event.result)) {
            return;
        }
        int i = event.requestCode;
        if (REQ_CAPTURE_BARCODE == i) {
            if (!PayGuard.canProceed()) {
                return;
            }
            onScanResultForPayway(event.requestCode, event.result);
        }
    }

    /**
     * Stops the countdown tick while the screen is not in front; onResume starts it again.
     */
    @Override
    protected void onPause() {
        super.onPause();
        stopTick();
    }

    /**
     * Moves to the UI thread because the follow-up shows dialogs and toasts. When nfcSupported is
     * false, only the not-supported toast appears.
     */
    @Override
    public void onReadCardIdSuccess(final String idNo) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (CashierDeskActivity.this.nfcSupported) {
                    CashierDeskActivity.this.prepareCardPayment(idNo, true, null, null);
                } else {
                    CashierDeskActivity cashierDeskActivity = CashierDeskActivity.this;
                    cashierDeskActivity.showLongOrShortToast(cashierDeskActivity.getString(R.string.nfc_not_support_tip));
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        startTick();
    }

    /**
     * Unregisters from EventBus first so no capture event reaches a destroyed activity, then
     * releases NFC and the presenter.
     */
    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
        releaseNfc();
        releasePresenter();
    }

    /**
     * Uses the stored payway's remark as the title, so a PaywayItem must already be in the
     * context. The entered value returns under REQ_SEARCH_CARD.
     */
    private void startSaaSCardSearch() {
        String title = PayFlowManager.getDefaultManager().getOrCreateOrderPayContext().PaywayItem.getRemark();
        PopInputScanActivity.actionStartForResult(this, title, getString(R.string.search_mb_hint), StringUtils.emptyString(), DebugConfig.MockYccySaaSWxCardScan ? DebugConfig.MockYccySaaSWxCardId : StringUtils.emptyString(), DebugConfig.MockYccySaaSWxCardScan ? DebugConfig.MockYccySaaSWxCardId : StringUtils.emptyString(), null, "string", REQ_SEARCH_CARD, DebugConfig.MockYccySaaSWxCardScan, true);
    }

    /**
     * Finishes with a cancel result itself and returns false to the caller.
     */
    @Override
    protected boolean handleBackPressed() {
        exitWithCancel();
        return false;
    }

    /**
     * Shows "label:N unit", where N comes from getTimeoutSeconds; for example, 45 gives
     * "label:45unit".
     */
    @Override
    protected void onTick() {
        super.onTick();
        this.payTimeText.setText(String.format(Locale.getDefault(), "%s:%d%s", getString(R.string.pay_time_tip), Integer.valueOf(PayFlowManager.getDefaultManager().getTimeoutSeconds(getAppConfig())), getString(R.string.second)));
    }

    /**
     * Result code 0 is Activity.RESULT_CANCELED, sent with an empty intent.
     */
    private void finishWithCancelResult() {
        Intent intent = new Intent();
        setResult(0, intent);
        finish();
    }

    /**
     * context is cast to Activity to start for a result, so any other Context throws
     * ClassCastException.
     */
    public static void actionStartForResult(Context context, int reqCode) {
        Intent intent = new Intent(context, CashierDeskActivity.class);
        ((Activity) context).startActivityForResult(intent, reqCode);
    }
}
