/*
 * Runs a card payment screen: it shows the bill total, the amount left, the paid amount and the
 * card number, then on confirm sends a card pay request through CardPayApi for the amount left. A
 * successful reply supplies outFlowNo, cut at the first "|", and the screen then runs
 * submitCardPay. If that submission fails, showErrorMessage reveals the finish button, which runs
 * submitCardPay again. The screen returns no PayHelper and leaves parseIntent and handlePayResult
 * empty.
 */
package com.telvebex.fwyzl.activity.pay;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.telvebex.core.domain.YccyPayResponse;
import com.telvebex.fwyzl.saas.R;

import i1.PayEndInfo;

import cardpay.CardPayApi;
import httpcallback.CheckPayInfoCallback;

import f1.PayHelper;

import java.util.Locale;

import util.StringUtils;

import okhttp3.Call;
import okhttp3.Response;

import t1.BillManager;

public class PayCSWxCardActivity extends PayBaseActivity {
    
    /**
     * Set when the screen is built and cleared on the first successful card reply; a failed reply
     * leaves it set.
     */
    private boolean awaitingResponse = false;

    TextView amountText;
    TextView subAmountText;
    TextView cardNoText;
    TextView cardAmountText;
    TextView cardScoreText;
    TextView paidAmountText;
    TextView cardInfoText;
    TextView submitClientText;
    TextView submitFailedText;
    Button confirmButton;
    Button finishButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay_yccy_card);
        // Here the extras are read after the layout is set, and they fill payCardNo and the
        // request fields used later.
        readIntentExtras();
        amountText = (TextView)findViewById(R.id.tvPayAmount);
        subAmountText = (TextView)findViewById(R.id.tvSubAmount);
        cardNoText = (TextView)findViewById(R.id.tvCardNo);
        cardAmountText = (TextView)findViewById(R.id.tvCardCurrAmount);
        cardScoreText = (TextView)findViewById(R.id.tvCardCurrScore);
        paidAmountText = (TextView)findViewById(R.id.tvPaidAmt);
        cardInfoText = (TextView)findViewById(R.id.tvTipCardInfo);
        submitClientText = (TextView)findViewById(R.id.tvTipSubmitClient);
        submitFailedText = (TextView)findViewById(R.id.tvTipSubmitClientFailedTip);
        confirmButton = (Button)findViewById(R.id.btnConfirmPay);
        finishButton = (Button)findViewById(R.id.btnPayFinish);
        
        finishButton.setOnClickListener(view -> onFinishButtonClick(view) );
        initToolbar(title).setNavigationOnClickListener(new View.OnClickListener() {
            @Override 
            public void onClick(View view) {
                if (PayCSWxCardActivity.this.handleBackPress()) {
                    PayCSWxCardActivity.this.finish();
                }
            }
        });
        // Card balance and score rows are hidden on this screen.
        cardAmountText.setVisibility(View.GONE);
        cardScoreText.setVisibility(View.GONE);
        subAmountText.setText(BillManager.getDefaultManager().getBillTotalAmountString());
        amountText.setText(BillManager.getDefaultManager().getLeftShouldPayAmtString());
        paidAmountText.setText(BillManager.getDefaultManager().getPaidTotalAmtString());
        // The card number is passed through splitStringWith with a width of 4 and a space.
        cardNoText.setText(StringUtils.splitStringWith(payCardNo, 4, ' ', true));

        confirmButton.setOnClickListener(view -> onConfirmClick(view));
        awaitingResponse = true;
    }
    
    @Override
    protected void parseIntent(Intent intent) {
    }
    
    @Override
    protected PayHelper createDataManager() {
        // Returning null gives this screen no PayHelper.
        return null;
    }
    
    public static void actionStart(Context context, String payNo, String payMethodId, String amount, String bankNo, int opFlag, String usedScore) {
        // Hands usedScore to startPayActivity before amount, with an empty string in the sixth
        // argument.
        PayBaseActivity.startPayActivity(context, payNo, payMethodId, usedScore, amount, StringUtils.emptyString(), bankNo, opFlag, PayCSWxCardActivity.class);
    }
    
    private void onFinishButtonClick(View view) {
        doSubmitOnlinePaySuccessInfoToClient();
    }
    
    public void doSubmitOnlinePaySuccessInfoToClient() {
        submitCardPay();
    }
    
    private void onConfirmClick(View view) {
        requestCardPay();
    }

    private void requestCardPay() {
        // When too long has passed since the bill began preparing to pay, a toast is shown and no
        // request is sent.
        if (BillManager.getDefaultManager().longTimeSincePrepareToPayBeginTime()) {
            showLongToast(R.string.prepare_pay_time_err);
            return;
        }
        showLoading();
        cardInfoText.setText(String.format("%s...", getString(R.string.card_op_s)));
        // Back navigation is blocked while the request is out; both callbacks restore it.
        canGoBack = false;
        CardPayApi.requestPayCSYccyWxCard(this, payCardNo,
                BillManager.getDefaultManager().getLeftShouldPayAmtString(),
                application.getStoreInfo().getDogNo(),
                getString(R.string.pay_subject), getString(R.string.pay_subject),
                application.getStoreInfo().getAppSerialId(), "0", prtBillCount, // actionStart passes opFlag in the prtBillCount slot
                new CheckPayInfoCallback() {
                    @Override
                    public void onFailure(Call call, okhttp3.Response response, final String message, Exception ex) {
                        PayCSWxCardActivity.this.canGoBack = true;
                        PayCSWxCardActivity.this.hideLoading();
                        PayCSWxCardActivity.this.showMessageBox(R.string.pay_failed, true, true, 5);
                        PayCSWxCardActivity.this.runOnUiThread(new Runnable() {
                            @Override 
                            public void run() {
                                cardInfoText.setText(String.format("%s（%s）", PayCSWxCardActivity.this.getString(R.string.card_op_s_failed), message));
                            }
                        });
                    }

                    @Override
                    public void onSuccess(Call call, okhttp3.Response response, boolean ok, String data) {
                        PayCSWxCardActivity.this.hideLoading();
                        awaitingResponse = false;
                        PayCSWxCardActivity.this.canGoBack = true;
                        final YccyPayResponse res = YccyPayResponse.parseResponse(data);
                        // An unsuccessful parsed reply shows its result message and stops there,
                        // so nothing is submitted.
                        if (!res.isSuccess()) {
                            showMessageBox(res.getResultMsg(), true, true, 5);
                            return;
                        }
                        PayCSWxCardActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                cardInfoText.setText(String.format("%s", PayCSWxCardActivity.this.getString(R.string.card_op_s_success)));
                                outFlowNo = res.getResultVal();
                                // Keeps only the part before the first "|": "AB12|xyz" becomes
                                // "AB12", and a value without a bar is kept whole.
                                int index = outFlowNo.indexOf("|");
                                if (index != -1) {
                                    outFlowNo = outFlowNo.substring(0, index);
                                }
                                submitCardPay();
                            }
                        });
                    }
                });
    }
    @Override 
    protected void handlePayResult(PayEndInfo payEndInfo) {

    }
    
    @Override
    protected void showPayMessage(final String msg) {
        // Posts to the UI thread, so this is safe to call from the network callbacks.
        runOnUiThread(new Runnable() 
            { 
            @Override 
            public void run() { submitClientText.setText(msg); } 
            });
    }
    
    @Override
    protected void showErrorMessage(String message) {
        // A blank message shows only the failure text; "timeout" shows it followed by "(timeout)".
        // The finish button and failure tip are then shown on the UI thread, letting the cashier
        // retry the submission.
        showMessageBox(StringUtils.isNullOrTrimEmpty(message) ?
                String.format(Locale.CHINA, "%s", getString(R.string.report_pay_finish_failed)) :
                String.format(Locale.CHINA, "%s(%s)", getString(R.string.report_pay_finish_failed), message), true, true, 5);
        runOnUiThread(new Runnable() { 
                @Override 
                public void run() {
                    finishButton.setVisibility(View.VISIBLE);
                    submitFailedText.setVisibility(View.VISIBLE);
                } 
            });
    }
}
