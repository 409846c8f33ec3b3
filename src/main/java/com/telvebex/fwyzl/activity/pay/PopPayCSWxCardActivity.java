/*
 * Pays the outstanding order amount with a card number passed in as an extra, through a
 * CardPaymentPresenter that reports back via the CardPayCallback methods. confirmPay checks the
 * pay timeout and blocks a second request with paying. It then sends the card number, amount,
 * discount, flow numbers and operator to payByCard. payByCardCallback resets both flags, then
 * either shows a toast for the failure or switches to a success screen. On that screen a five-tick
 * countdown, or a press on the confirm button, returns RESULT_OK. Only payByCardCallback has a
 * body; the other callback methods are empty.
 */
package com.telvebex.fwyzl.activity.pay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.telvebex.fwyzl.saas.R;

import order.PayFlowManager;

import app.card.pay.CardPaymentPresenter;
import e1.TradeNoGenerator;

import com.telvebex.core.domain.FwyzlPosMbCard;
import com.telvebex.core.domain.FwyzlSearchCardInfo;
import com.telvebex.core.domain.YccyPayResponse;
import com.telvebex.fwyzl.activity.share.BaseDialogActivity;

import card.CardPayCallback;
import card.CardPayService;

import java.util.List;
import java.util.Locale;

import telvebex.model.system.Action;

import util.StringUtils;

public class PopPayCSWxCardActivity extends BaseDialogActivity implements CardPayCallback {
    TextView cardNoView;
    /**
     * Package-visible so that CloseCountdownAction can write the countdown onto it.
     */
    Button confirmButton;
    /**
     * 标题栏
     */
    TextView titleView;
    /**
     * 关闭按钮
     */
    Button closeButton;
    /**
     * 待操作的卡号
     */
    private String cardNo;

    private CardPayService cardPayService;
    /**
     * Set while a payByCard request is outstanding, so repeated confirm presses send nothing.
     */
    private boolean paying;
    /**
     * canClose reads this to allow the close button. It starts true in onCreate, is cleared when a
     * payment is sent, and is set again by the callback whatever the outcome.
     */
    private boolean paid;

    public PopPayCSWxCardActivity() {
    }

    @Override
    protected boolean canClose() {
        return paid;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pop_pay_cs_wx_card);
        loadCardNo();
        this.cardNoView = (TextView) findViewById(R.id.tvCardNo);
        this.confirmButton = (Button) findViewById(R.id.btnConfirmPay);
        this.titleView = (TextView) findViewById(R.id.tvTitle);
        this.closeButton = (Button) findViewById(R.id.btnClose);
        this.titleView.setText(String.format(Locale.getDefault(), "%s: %s",
                getString(R.string.daizhifu),
                PayFlowManager.getDefaultManager().getNotPaidAmountString()));
        this.closeButton.setOnClickListener(v -> onCloseClicked(v));
        // This is the first confirm handler; showPaySuccess later replaces it with one that closes
        // with a result.
        findViewById(R.id.btnConfirmPay).setOnClickListener(v -> onConfirmPayClicked(v));
        hideKeyboard();
        showCardNo();
        initPayService();
        paid = true;
    }


    private void onConfirmPayClicked(View view) {
        confirmPay();
    }

    private void onCloseClicked(View view) {
        finishIfPaid();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        releasePayService();
    }

    private void confirmPay() {
        // Checked before the paying guard, so a timeout leaves paying false and sends nothing.
        if (PayFlowManager.getDefaultManager().isPayTimeout(getAppConfig())) {
            showLongToast(R.string.prepare_pay_time_err);
            return;
        }

        if (paying) {
            return;
        }
        paying = true;
        // The current unpaid total is sent in its string form, for example 86.5 becomes "86.5".
        double fee = PayFlowManager.getDefaultManager().getNotPaidAmount();
        // A fresh trade number is made for each attempt, so a retry after a failure starts a new
        // flow.
        String flowNo = TradeNoGenerator.genTradeNo();
        paid = false;
        showLoading();
        cardPayService.payByCard(application.getDatabase(),
                getAppConfig().DogNo, backEnabled,
                cardNo, fee + "",
                PayFlowManager.getDefaultManager().getOrCreateOrderPayContext().getUsedPaymentInfo().getMbDiscAmt(),
                flowNo, "fwyzl", application.getLoginUser().getAccount(),
                PayFlowManager.getDefaultManager().getOrCreateOrderPayContext()
                        .getUsedPaymentInfo().getPosFlowNo(),
                application.getStoreInfo().getAppSerialId(), 0);
    }

    @Override
    public void searchCardInfoCallback(boolean success, String message, List<FwyzlSearchCardInfo> cardList) {

    }

    @Override
    public void getCardInfoSuccess(FwyzlPosMbCard fwyzlPosMbCard, int requestCode) {

    }

    @Override
    public void getCardInfoFailed(String message, int requestCode) {

    }

    @Override
    public void doCardSAndSubmitOrderPackFailed(String fetchPwd, String message, int index) {

    }

    @Override
    public void doCardSAndSubmitOrderPackSuccess(FwyzlPosMbCard card, int index) {

    }

    @Override
    public void payByCardCallback(boolean isSuccess, String message,
                                  FwyzlPosMbCard card, String orderNo,
                                  YccyPayResponse payResult, int requestCode,
                                  String cardNo) {
        // Runs whatever the outcome: loading is hidden and both flags reset, so after a failure
        // the payment can be retried or the dialog closed.
        hideLoading();
        paid = true;
        paying = false;
        if (!isSuccess || card == null) {
            // The failure text is the card-failure label with the service message in parentheses.
            showLongOrShortToast(
                    String.format(Locale.CHINA, "%s(%s)",
                            getString(R.string.card_op_s_failed),
                            message));
            return;
        }
        // Posted to the UI thread because showPaySuccess changes views.
        runOnUiThread(() -> showPaySuccess(message));
    }

    @Override
    public void payByCardEndCallback(boolean success, String message, FwyzlPosMbCard card) {

    }

    @Override
    public void refundByCardCallback(boolean success, String message, int requestCode) {

    }

    private void finishIfPaid() {
        if (canClose()) {
            finish();
        }
    }


    private void releasePayService() {
        // Guarded because the presenter is only created by initPayService, late in onCreate.
        if (cardPayService != null) {
            cardPayService.onDestroy();
        }
    }

    public static void actionStartForResult(Context context, String cardNo, int requestCode) {
        // The card number travels under the "cardNo" extra that loadCardNo reads back, and context
        // must be an Activity or the cast throws.
        Intent i = new Intent(context, PopPayCSWxCardActivity.class);
        i.putExtra("cardNo", cardNo);
        ((Activity) context).startActivityForResult(i, requestCode);
    }

    private void loadCardNo() {
        Intent extras = getIntent();
        this.cardNo = extras.getStringExtra("cardNo");
    }

    private void initPayService() {
        if (this.cardPayService == null) {
            this.cardPayService = new CardPaymentPresenter(this, this);
        }
    }

    private void showPaySuccess(String message) {
        // With the close button hidden, the only ways out are the countdown and the confirm
        // button, and both go through closeWithResult.
        closeButton.setVisibility(View.INVISIBLE);
        showCardNo();
        titleView.setText(
                String.format(Locale.CHINA, "%s(%s)",
                        getString(R.string.card_op_s_success),
                        message));
        confirmButton.setOnClickListener(view -> onDoneClicked(view));
        // Five ticks drive the button label through CloseCountdownAction, and the finish action
        // closes with RESULT_OK if the user has not pressed the button first.
        startCountdown(5, new CloseCountdownAction(this), new Action() {
            @Override
            public void doAction() {
                closeWithResult();
            }
        });
    }

    private void onDoneClicked(View view) {
        closeWithResult();
    }

    private void showCardNo() {
        cardNoView.setText(StringUtils.splitStringWith(cardNo, 4, ' ', true));
    }

    private void closeWithResult() {
        setOkResult();
        finish();
    }

    private void setOkResult() {
        // The result Intent carries no extras.
        Intent result = new Intent();

        setResult(RESULT_OK, result);
    }
}
