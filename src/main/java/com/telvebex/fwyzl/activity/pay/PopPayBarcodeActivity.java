/*
 * Runs an online payment from a scanned barcode as a dialog. onCreate generates one flow number,
 * records a prepared pay flow for it and starts the barcode payment. onBarcodePayResult stores the
 * pay way and starts a 40-tick countdown, and each tick sends a payment status query through
 * QueryCountdownAction. A successful query stops the countdown, marks the flow paid in the
 * database and shows a message box; that box's RESULT_OK finishes this dialog with RESULT_OK. If
 * the countdown runs out first, manual query and cancel buttons appear, and cancelling an unpaid
 * payment first asks for confirmation.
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

import onlinepay.OnlinePayUtils;
import onlinepay.PayServiceFactory;

import payservice.PayService;

import java.util.Locale;

import telvebex.model.system.Action;
import com.telvebex.core.domain.Rslt;

import util.StringUtils;

public class PopPayBarcodeActivity extends PopOnlinePayBaseDialogActivity {

    private TextView tipsView;
    private TextView queryCounterView;
    private Button queryButton;
    private Button cancelButton;
    private PayService payService;

    /**
     * Stops startQueryCountdown from starting a second countdown if onBarcodePayResult is called
     * again.
     */
    private boolean countdownStarted;
    /**
     * Set only by a successful status query. It makes isPollingDone report true, lets cancel close
     * without confirmation and turns the cancel button into a close button.
     */
    private boolean paid;

    public PopPayBarcodeActivity() {
    }

    /**
     * Package-level accessor that QueryCountdownAction uses to write the remaining seconds into
     * the counter view.
     */
    static TextView getQueryCounterView(PopPayBarcodeActivity activity) {
        return activity.queryCounterView;
    }

    private void onQueryClicked(String tradeNo, View view) {
        startManualQuery(tradeNo);
    }

    private void onCancelClicked(View view) {
        confirmCancelPay();
    }

    /**
     * Before payment, closing goes through a confirm dialog with request code 1003, and
     * onActivityResult finishes only when that dialog returns RESULT_OK.
     */
    private void confirmCancelPay() {
        if (this.paid) {
            finish();
            return;
        }
        showConfirm(getString(R.string.info),
                getString(R.string.cancel_pay_failed2), getString(R.string.hao_de),
                getString(R.string.cancel_pay_confirm), 1003);
    }

    /**
     * Ignored while the inherited polling flag is set, so a manual press cannot overlap a running
     * query. It passes true, where the countdown ticks pass false.
     */
    private void startManualQuery(String tradeNo) {
        if (polling) {
            return;
        }
        queryCounterView.setText(getString(R.string.pay_querying_s));
        queryPayStatus(tradeNo, true);
    }

    // Shows the manual query and cancel buttons; once paid the cancel button closes the dialog.
    private void showQueryButtons() {
        queryCounterView.setText(StringUtils.emptyString());
        queryButton.setVisibility(View.VISIBLE);
        cancelButton.setVisibility(View.VISIBLE);
        if (paid) {
            cancelButton.setText(getString(R.string.close));
            cancelButton.setOnClickListener(view -> onCloseClicked(view));
        }
    }

    @Override
    protected PayService getPayService() {
        // Resolved lazily from the pay number of the current order's payway item, then cached. If
        // the factory gives null, onCreate reports the channel as unsupported.
        if (payService == null) {
            payService = PayServiceFactory
                    .getPayServiceByPayNo(PayFlowManager.getDefaultManager().getOrCreateOrderPayContext()
                            .PaywayItem.getPayNo());
        }
        return payService;
    }

    @Override
    protected void dismissLoading() {
        hideLoading();
    }

    @Override
    protected void onQrcodePayResult(boolean success, String msg, String tradeNo, String picUrl, String orderNo) {

    }

    @Override
    protected void onExtrasLoaded(Intent intent) {

    }

    @Override
    protected void onBarcodePayResult(boolean ok, String payNo, String payWay, String flowNo) {
        // The pay way is written to the flow record before any view work, whatever the value of
        // ok.
        PayFlowManager.getDefaultManager().updateOnlinePayFlow(application.getDatabase(),
                flowNo, payWay);
        // Both view updates are posted with runOnUiThread, so they run on the UI thread whichever
        // thread calls this.
        runOnUiThread(() -> showOrderTip(payNo, flowNo));
        runOnUiThread(() -> startQueryCountdown(flowNo));
    }

    private void showOrderTip(String payNo, String flowNo) {
        tipsView.setText(String.format("%s(%s)", payNo, flowNo));
    }

    private void startQueryCountdown(String flowNo) {
        // The counter is cleared only when no query is in flight, so the label of a running query
        // is not wiped.
        if (!polling) {
            queryCounterView.setText(StringUtils.emptyString());
        }
        if (!countdownStarted) {
            countdownStarted = true;
            // Starts 40 ticks, each handed to QueryCountdownAction as the remaining seconds; the
            // finish action reveals the manual buttons once time runs out.
            startCountdown(40, new QueryCountdownAction(this, flowNo), new Action() {
                @Override
                public void doAction() {
                    showQueryButtons();
                }
            });
        }
    }


    @Override
    protected void onClosePayResult(boolean ok, String flowNo, String payNo, int index, String message) {

    }

    @Override
    protected void onQueryResult(boolean ok, String payNo, String payWay, String flowNo) {
        runOnUiThread(() -> showResultTip(payNo, flowNo));
        if (ok) {
            // Stopping the countdown ends the automatic queries, and its callback still shows the
            // buttons so the dialog can be closed.
            cancelCountdown(new Action() {
                @Override
                public void doAction() {
                    runOnUiThread(() -> showQueryButtons());
                }
            });
            paid = true;
            // 扫码支付完成，更新单据状态
            PayFlowManager.getDefaultManager().updateOnlinePaySuccess(application.getDatabase(),
                    flowNo);
            // Request code 1002 routes the message box's result back through onActivityResult to
            // finishWithSuccess.
            runOnUiThread(() -> showPaySuccessMessage(payNo));
        } else if (!polling) {
            runOnUiThread(() -> clearQueryCounter());
        }
    }

    private void showResultTip(String payNo, String flowNo) {
        tipsView.setText(String.format("%s(%s)", payNo, flowNo));
    }

    private void showPaySuccessMessage(String payNo) {
        showMessageBox(payNo, false, true, 5, 1002);
    }

    private void clearQueryCounter() {
        queryCounterView.setText(StringUtils.emptyString());
    }

    @Override
    protected void onOrderClosed(String payNo, String errMessage, String flowNo) {
        runOnUiThread(() -> showStatusTip(payNo, flowNo));

    }

    private void showStatusTip(String payNo, String flowNo) {
        tipsView.setText(String.format("%s(%s)", payNo, flowNo));
    }

    @Override
    protected boolean isPollingDone() {
        return paid;
    }

    @Override
    protected void showLoading2() {
        showLoading();
    }

    private void onCloseClicked(View view) {
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any other request code, or any result code other than RESULT_OK, leaves the dialog open.
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 1002:
                if (resultCode == RESULT_OK) {
                    finishWithSuccess();
                }
                break;
            case 1003:
                if (resultCode == RESULT_OK) {
                    finish();
                }
                break;
        }
    }

    private void finishWithSuccess() {
        setOkResult();
        finish();
    }

    private void setOkResult() {
        // The result carries no extras, so callers see only RESULT_OK.
        Intent result = new Intent();

        setResult(RESULT_OK, result);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pop_pay_barcode);
        loadExtras();
        this.tipsView = (TextView) findViewById(R.id.tvTips);
        this.queryCounterView = (TextView) findViewById(R.id.tvQueryConter);
        this.queryButton = (Button) findViewById(R.id.btnQuery);
        this.cancelButton = (Button) findViewById(R.id.btnCancel);
        // One flow number serves as both trade numbers of the prepared flow, as the barcode
        // payment's number and as the argument of every manual query, because the query button's
        // lambda captures it.
        String flowNo = OnlinePayUtils.genTradeNo();
        queryButton.setOnClickListener(view -> onQueryClicked(flowNo, view));
        cancelButton.setOnClickListener(view -> onCancelClicked(view));
        cancelButton.setVisibility(View.VISIBLE);
        TextView titleView = (TextView) findViewById(R.id.tvTitle);
        titleView.setText(String.format(Locale.getDefault(), "%s: %s",
                getString(R.string.daizhifu),
                PayFlowManager.getDefaultManager().getNotPaidAmountString()));
        hideKeyboard();

        // An unsupported channel or a failed flow preparation each shows a toast and finishes
        // before any payment request is sent.
        PayService svc = getPayService();
        if (svc == null) {
            showLongToast(getString(R.string.pay_channel_not_support));
            finish();
            return;
        }
        Rslt<String> _r = PayFlowManager.getDefaultManager().addPayFlowPrepareForOnlinePay(
                application.getDatabase(), getAppConfig().DogNo,
                totalFee + "", flowNo, flowNo,
                OnlinePayUtils.isWxBarcode(barcode));
        if (!_r.isDefaultBizSuccess()) {
            showLongToast(_r.getMessage());
            finish();
            return;
        }
        showLoading();
        startBarcodePay(flowNo);

    }


    /**
     * context must be an Activity, otherwise the cast throws ClassCastException.
     */
    public static void actionStartForResult(Context context, String barcode, double totalFee, int requestCode) {
        Intent i = createIntent(context, barcode,
                totalFee, StringUtils.emptyString(), PopPayBarcodeActivity.class);
        ((Activity) context).startActivityForResult(i, requestCode);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels a countdown that may still be running, passing no finish action.
        cancelCountdown(null);
    }

}
