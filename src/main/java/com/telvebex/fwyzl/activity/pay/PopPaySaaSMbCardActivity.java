/*
 * Pays the unpaid part of the current order from a member card, optionally after an SMS code
 * check, and returns RESULT_OK once paid. The card comes from the shared order pay context in
 * PayFlowManager; onCreate rejects a missing card, or a missing mobile when SMS is required, and
 * otherwise sends a code and shows the card. startPay validates timeout, balance and code, then
 * calls CardPaymentPresenter.payByCard; payByCardCallback clears the busy flags and, on success
 * with updated card data, showCardBound stores the new card, swaps the button into a confirm
 * button and starts a five-second countdown that finishes with the result. payFinished gates the
 * close button while a payment is in flight.
 */
package com.telvebex.fwyzl.activity.pay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import order.PayFlowManager;

import app.card.pay.CardPaymentPresenter;
import e1.TradeNoGenerator;

import com.telvebex.core.domain.FwyzlPosMbCard;
import com.telvebex.core.domain.FwyzlSearchCardInfo;
import com.telvebex.core.domain.YccyPayResponse;
import com.telvebex.fwyzl.activity.share.BaseDialogActivity;
import com.telvebex.fwyzl.saas.R;

import card.CardPayCallback;
import card.CardPayService;

import sms.SmsVerifyService;

import java.util.List;
import java.util.Locale;

import telvebex.model.system.IAction;
import com.telvebex.core.domain.Rslt;

import http.HttpResponse;
import http.ResponseCallback;

import util.JsonUtil;
import util.NumberFormatUtil;
import util.StringUtils;

public class PopPaySaaSMbCardActivity extends BaseDialogActivity implements CardPayCallback {
    Button closeButton;
    Button sendVerifyCodeButton;
    Button confirmPayButton;
    /**
     * Set from the "cardSaleNeedSmsCode" extra; when true, startPay requires the typed code to
     * match sentVerifyCode.
     */
    private boolean needSmsCode;
    /**
     * Passed unchanged to SmsVerifyService when a code is sent; actionStartForResult stores it
     * through StringUtils.notNullString.
     */
    private String cert;

    /**
     * The last code generated by sendVerifyCode; each resend replaces it, so only the newest code
     * is accepted.
     */
    private String sentVerifyCode;

    /**
     * Created at most once by ensurePresenter and released in onDestroy.
     */
    private CardPayService payPresenter;

    TextView cardNoView;
    TextView mbNameView;
    EditText verifyCodeEdit;
    TextView currAmtView;
    TextView currScoreView;
    TextView distAmtView;
    TextView titleView;
    private FwyzlPosMbCard usedCard;
    /**
     * True from the payByCard call until its callback, so repeated taps cannot submit a second
     * payment.
     */
    private boolean paying;
    /**
     * Read by canClose: false while a payment is in flight, so the close button does nothing until
     * the callback arrives.
     */
    private boolean payFinished;

    private void readIntentExtras() {
        Intent intent = getIntent();
        needSmsCode = intent.getBooleanExtra("cardSaleNeedSmsCode", false);
        cert = intent.getStringExtra("cert");
    }

    private void ensurePresenter() {
        if (payPresenter == null) {
            payPresenter = new CardPaymentPresenter(this, this);
        }
    }

    private void onCloseClick(View view) {
        finishIfAllowed();
    }

    private void onPayClick(View view) {
        startPay();
    }

    private void onSendCodeClick(View view) {
        sendVerifyCode();
    }

    private void onConfirmClick(View view) {
        finishWithResult();
    }

    private void showCardInfo() {
        mbNameView.setText(usedCard.MbName);
        cardNoView.setText(StringUtils.splitStringWith(usedCard.CardID, 4, ' ', true));
        currAmtView.setText(NumberFormatUtil.formatNum(usedCard.CardCurrAmt, 2, false));
        currScoreView.setText(NumberFormatUtil.formatNum(usedCard.CardCurrScore, 2, false));
        distAmtView.setText(PayFlowManager.getDefaultManager().getOrCreateOrderPayContext().getUsedPaymentInfo().getMbDiscAmt());
    }

    /**
     * Checks run in order (pay timeout, empty balance, SMS code, already paying); a failed check
     * returns with paying still false, so the user can retry.
     */
    private void startPay() {
        if (PayFlowManager.getDefaultManager().isPayTimeout(getAppConfig())) {
            showLongToast(R.string.prepare_pay_time_err);
            return;
        }
        // A balance below 0.0001, including a negative one, counts as empty.
        if (usedCard.CardCurrAmt < 0.0001) {
            //余额空
            showLongOrShortToast(getString(R.string.card_curr_amt_zero_tip));
            return;
        }
        //验证码
        if (needSmsCode) {
            // The input is trimmed and compared exactly, so a code typed with surrounding spaces
            // still matches.
            String inputCode = verifyCodeEdit.getText().toString().trim();
            if (!inputCode.equals(sentVerifyCode)) {
                showLongOrShortToast(getString(R.string.verify_code_not_same));
                return;
            }
        }
        if (paying) {
            return;
        }
        paying = true;
        double notPay = PayFlowManager.getDefaultManager().getNotPaidAmount();
        double payAmt;
        // The amount is the smaller of card balance plus CardCostAmt and the unpaid amount, e.g.
        // 50 + 10 against 80 unpaid pays 60, while against 40 unpaid it pays 40.
        if ((usedCard.CardCurrAmt + usedCard.CardCostAmt) < notPay) {
            payAmt = usedCard.CardCurrAmt + usedCard.CardCostAmt;
        } else {
            payAmt = notPay;
        }
        // A new trade number is generated for each attempt.
        String transFlowNo = TradeNoGenerator.genTradeNo();
        payFinished = false;
        showLoading();
        // payAmt + "" uses Java's double text form, so 60 is sent as "60.0".
        payPresenter.payByCard(application.getDatabase(),
                getAppConfig().DogNo,
                backEnabled,
                usedCard.CardID,
                payAmt + "",
                PayFlowManager.getDefaultManager().getOrCreateOrderPayContext().getUsedPaymentInfo().getMbDiscAmt(),
                transFlowNo,
                "fwyzl",
                application.getLoginUser().getAccount(),
                PayFlowManager.getDefaultManager().getOrCreateOrderPayContext().getUsedPaymentInfo().getPosFlowNo(),
                application.getStoreInfo().getAppSerialId(),
                0);
    }

    /**
     * 发送验证码
     */
    private void sendVerifyCode() {
        // Disabled until the request answers, so the same number cannot be sent several codes at
        // once.
        sendVerifyCodeButton.setEnabled(false);
        //验证码
        sentVerifyCode = TradeNoGenerator.generateNumberCode(6);
        SmsVerifyService.sendSmsVerifyCode(this, false, cert, usedCard.MbMobile, sentVerifyCode, new ResponseCallback() {
            private void onFailureDone() {
                sendVerifyCodeButton.setEnabled(true);
            }

            private void onSuccessDone() {
                sendVerifyCodeButton.setEnabled(true);
            }

            @Override
            public void onFailure(String reason, Exception ex, HttpResponse response) {
                showLongOrShortToast(String.format(Locale.getDefault(), "%s(%s)",
                        getString(R.string.send_verify_code_err), reason));
                // The button is re-enabled on the UI thread through runOnUiThread.
                runOnUiThread(() -> onFailureDone());
            }

            @Override
            public boolean onSuccess(String rspTxt, HttpResponse response) {
                // The button is re-enabled whatever the business result; rslt only decides which
                // message is shown.
                runOnUiThread(() -> onSuccessDone());
                Rslt<String> rslt = JsonUtil.defaultInstance().fromJsonRsltObject(rspTxt, String.class);
                if (rslt.isDefaultBizSuccess()) {
                    //发送成功
                    showLongOrShortToast(String.format(Locale.getDefault(), "%s %s",
                            getString(R.string.send_verify_code_success_to),
                            PopPaySaaSMbCardActivity.this.usedCard.MbMobile));
                } else {
                    //发送失败
                    showLongOrShortToast(String.format(Locale.getDefault(),
                            "%s(%s)",
                            getString(R.string.send_verify_code_err),
                            rslt.getMessage()));
                }
                return false;
            }
        });
    }

    private void setResultOk() {
        Intent intentResult = new Intent();
        setResult(Activity.RESULT_OK, intentResult);
    }

    private void finishWithResult() {
        setResultOk();
        finish();
    }

    /**
     * The close button ends the dialog only when canClose reports that no payment is in flight,
     * and it sets no result.
     */
    private void finishIfAllowed() {
        if (canClose()) {
            finish();
        }
    }

    @Override
    protected boolean canClose() {
        return payFinished;
    }

    /**
     * 刷新界面
     */
    private void showCardBound(FwyzlPosMbCard newCard, String desc) {
        // Hiding close leaves confirm or the countdown as the only ways out, both of which return
        // RESULT_OK.
        closeButton.setVisibility(View.INVISIBLE);
        usedCard = newCard;
        // The updated card replaces the one in the shared pay context, so later payment steps see
        // the post-payment balances.
        PayFlowManager.getDefaultManager().getOrCreateOrderPayContext().UsedCardInfo = newCard;
        showCardInfo();
        titleView.setText(String.format(Locale.CHINA, "%s(%s)", getString(R.string.card_op_s_success), desc));
        sendVerifyCodeButton.setEnabled(false);
        // The pay button's listener is replaced, so a further tap now returns the result instead
        // of paying again.
        confirmPayButton.setOnClickListener(view -> onConfirmClick(view));
        // Counts down five seconds, writing the close label and the seconds left onto the confirm
        // button, then finishes with RESULT_OK.
        startCountdown(5,
                new CountdownCloseAction(PopPaySaaSMbCardActivity.this),
                () -> finishWithResult());
    }

    /**
     * 启动
     *
     * @param needSmsCode 是否需要向用户手机发送验证码确认
     */
    public static void actionStartForResult(Context context,
                                            boolean needSmsCode,
                                            String cert,

                                            int requestCode) {
        Intent intent = new Intent(context, PopPaySaaSMbCardActivity.class);
        intent.putExtra("cardSaleNeedSmsCode", needSmsCode);
        intent.putExtra("cert", StringUtils.notNullString(cert));
        ((Activity) context).startActivityForResult(intent, requestCode);
    }

    private void releasePresenter() {
        if (payPresenter != null) {
            payPresenter.onDestroy();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pop_pay_yccy_card);
        readIntentExtras();
        cardNoView = (TextView) findViewById(R.id.tvCardNo);
        mbNameView = (TextView) findViewById(R.id.tvMbName);
        currAmtView = (TextView) findViewById(R.id.tvCardCurrAmount);
        currScoreView = (TextView) findViewById(R.id.tvCardCurrScore);
        confirmPayButton = findViewById(R.id.btnConfirmPay);
        distAmtView = (TextView) findViewById(R.id.tvDistAmt);
        titleView = (TextView) findViewById(R.id.tvTitle);
        closeButton = (Button) findViewById(R.id.btnClose);
        sendVerifyCodeButton = findViewById(R.id.btnSendVerifyCode);
        verifyCodeEdit = (EditText) findViewById(R.id.edtVerifyCode);
        String daizhifu = String.format(Locale.getDefault(), "%s: %s", getString(R.string.daizhifu),
                PayFlowManager.getDefaultManager().getNotPaidAmountString());
        titleView.setText(daizhifu);
        closeButton.setOnClickListener(view -> onCloseClick(view));
        findViewById(R.id.btnConfirmPay).setOnClickListener(view -> onPayClick(view));
        sendVerifyCodeButton.setOnClickListener(view -> onSendCodeClick(view));
        hideKeyboard();
        // The card must already be in the shared pay context before this dialog starts; if it is
        // missing, a notice is shown and the dialog closes at once.
        usedCard = PayFlowManager.getDefaultManager().getOrCreateOrderPayContext().UsedCardInfo;
        if (usedCard == null) {
            showLongToast(getString(R.string.card_info_unknow));
            finish();
            return;
        }
        if (needSmsCode) {
            // An SMS check with no mobile number cannot be completed, so the dialog closes instead
            // of showing a pay button that could never pass.
            if (StringUtils.isNullOrTrimEmpty(usedCard.MbMobile)) {
                showLongToast(getString(R.string.card_consume_send_verify_code_err_mobile_empty));
                finish();
                return;
            } else {
                //显示发送验证码按钮，并发送验证码
                sendVerifyCodeButton.setVisibility(View.VISIBLE);
                //发送验证码
                sendVerifyCode();
            }
        }
        showCardInfo();
        ensurePresenter();
        // Set true so the dialog can be closed before any payment begins; startPay clears it.
        payFinished = true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the presenter and stops the countdown started in showCardBound.
        releasePresenter();
        stopCountdown();
    }

    @Override
    public void payByCardCallback(boolean isPaySuccess,
                                  String message,
                                  FwyzlPosMbCard newCardSaleInfo,
                                  String transFlowNo,
                                  YccyPayResponse payResponse,
                                  int payListindex,
                                  String orderId) {
        hideLoading();
        // Both flags are reset on every outcome, so after a failure the user may retry or close.
        payFinished = true;
        paying = false;
        if (isPaySuccess) {
            // A success that brings no updated card data is reported as a failure, since
            // showCardBound needs the new card.
            if (newCardSaleInfo != null) {
                runOnUiThread(() -> showCardBound(newCardSaleInfo, message));
            } else {
                //按照失败处理
                showLongOrShortToast(String.format(Locale.CHINA, "%s(%s)", getString(R.string.card_op_s_failed), message));
            }
        } else {
            //按照失败处理
            showLongOrShortToast(String.format(Locale.CHINA, "%s(%s)", getString(R.string.card_op_s_failed), message));
        }
    }

    /**
     * The only presenter call made here is payByCard, so only payByCardCallback holds logic; the
     * remaining CardPayCallback methods are empty.
     */
    @Override
    public void payByCardEndCallback(boolean isSuccess, String message, FwyzlPosMbCard fwyzlCardSaleInfo) {

    }

    @Override
    public void refundByCardCallback(boolean isSuccess, String message, int payListIndex) {

    }

    @Override
    public void getCardInfoSuccess(FwyzlPosMbCard fwyzlCardSaleModel, int payListIndex) {

    }

    @Override
    public void getCardInfoFailed(String errMsg, int payListIndex) {

    }

    @Override
    public void doCardSAndSubmitOrderPackSuccess(FwyzlPosMbCard fwyzlCardSaleInfo, int payListIndex) {

    }

    @Override
    public void doCardSAndSubmitOrderPackFailed(String message, String transFlowNo, int payListIndex) {

    }

    @Override
    public void searchCardInfoCallback(boolean isSuccess, String message, List<FwyzlSearchCardInfo> fwyzlCardInfoList) {

    }

    /**
     * 倒计时显示在确认按钮上
     */
    private static class CountdownCloseAction implements IAction.With1<Integer> {
        /**
         * The activity whose confirm button shows the countdown; doAction writes the close string
         * followed by the seconds left, e.g. "(3)".
         */
        final PopPaySaaSMbCardActivity activity;

        CountdownCloseAction(PopPaySaaSMbCardActivity activity) {
            this.activity = activity;
        }

        @Override
        public void doAction(Integer second) {
            activity.confirmPayButton.setText(String.format(Locale.getDefault(), "%s(%d)",
                    activity.getString(R.string.close),
                    second));
        }
    }
}
