/*
 * Runs one scan or non-scan payment through the external cloudpos payment app and records the
 * result against a local pay flow. onCreate takes the unpaid amount from PayFlowManager, makes a
 * new trade number and registers a prepared flow before launching the payment app. On recreation
 * it restores the order number and the pending flag from saved state instead of launching again.
 * onActivityResult reads the app's answer and either marks the flow paid with the returned trace
 * number, finishing with RESULT_OK, or shows a failure and finishes. payPending is cleared at
 * launch and set once the app answers or fails to launch, and the close and cancel buttons act
 * only when it is set.
 */
package com.telvebex.fwyzl.activity.lakala;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import order.PayFlowManager;
import e1.TradeNoGenerator;

import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.view.SimpleDraweeView;
import com.telvebex.fwyzl.activity.share.BaseDialogActivity;
import com.telvebex.fwyzl.config.DebugConfig;
import com.telvebex.fwyzl.saas.R;

import java.util.Locale;

import org.json.JSONObject;

import com.telvebex.core.domain.Rslt;

import util.StringUtils;

public class PopPayLakalaActivity extends BaseDialogActivity {

    private double amount;
    private String refundAmount;
    private String orderNo;
    private String payType;
    private SimpleDraweeView qrImage;
    private Button cancelButton;
    /**
     * Returned by isPayFinished and saved across recreation; false from launch until
     * onActivityResult, true after any answer or a failed launch.
     */
    private boolean payPending;

    /**
     * Both buttons end up here, so they do nothing while a payment is outstanding.
     */
    private void finishIfPaid() {
        if (isPayFinished())
            finish();
    }

    private void showErrorAndFinish(String message) {
        showLongOrShortToast(message);
        finish();
    }

    private void readPayType() {
        Intent intent = getIntent();
        payType = intent.getStringExtra("type");
    }

    private boolean isScanPayType() {
        // "1" selects the scan branch; any other value, including null, selects the non-scan
        // branch.
        return "1".equals(payType);
    }

    private void onCloseClicked(View v) {
        finishIfPaid();
    }

    public static void actionStartForResult(Context context, String payType, int requestCode) {
        Intent intent = new Intent(context, PopPayLakalaActivity.class);
        intent.putExtra("type", payType);
        ((Activity) context).startActivityForResult(intent, requestCode);
    }

    private void onCancelClicked(View v) {
        finishIfPaid();
    }

    private String payChannel;

    /**
     * Request codes that tell the payment and refund answers apart in onActivityResult.
     */
    private static final int requestCodeLakalaRefundPay = 11;
    private static final int requestCodeLakalaPubPay = 10;

    /**
     * Targets the payment app's MainMenuActivity explicitly; the scan and non-scan branches differ
     * only in pay_tp and proc_cd. Any exception, such as ActivityNotFoundException when the app is
     * absent, sets payPending and finishes with pay_failed_device_yl.
     */
    private void launchPayApp() {
        try {
            ComponentName cn = new ComponentName("com.lkl.cloudpos.payment",
                "com.lkl.cloudpos.payment.activity.MainMenuActivity");
            Intent intent = new Intent();
            intent.setComponent(cn);

            Bundle mBundle = new Bundle();
            mBundle.putString("msg_tp", "0200");
            if (isScanPayType()) {
                mBundle.putString("pay_tp", "1");
                mBundle.putString("proc_cd", "660000");
            } else {
                mBundle.putString("pay_tp", "0");
                mBundle.putString("proc_cd", "000000");
            }
            mBundle.putString("proc_tp", "00");
            // The double is sent in its default string form, so 12.5 becomes "12.5" and 10 becomes
            // "10.0".
            mBundle.putString("amt", "" + amount);
            mBundle.putString("order_no", orderNo);
            mBundle.putString("appid", getPackageName());
            mBundle.putString("time_stamp", TradeNoGenerator.getLakalaTimeStamp());
            mBundle.putString("order_info", "FWZLPayApp付款");

            intent.putExtras(mBundle);
            // Cleared before launching so close and cancel are ignored until an answer arrives.
            payPending = false;
            startActivityForResult(intent, requestCodeLakalaPubPay);
        } catch (Exception e) {
            payPending = true;
            showErrorAndFinish(getString(R.string.pay_failed_device_yl));
        }
    }

    private void setResultOk() {
        setResult(RESULT_OK, new Intent());
    }

    private void finishWithOk() {
        setResultOk();
        finish();
    }

    @Override
    protected boolean isPayFinished() {
        return payPending;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Any answer to either request sets payPending, so the buttons work again.
        if (requestCodeLakalaPubPay == requestCode) {
            payPending = true;
            // -2 is handled the same as RESULT_CANCELED; the app's reason extra, when present, is
            // appended in parentheses.
            if (-2 == resultCode || RESULT_CANCELED == resultCode) { //pay failure
                if (data != null) {
                    String message = data.getStringExtra("reason");
                    if (message != null) {
                        showErrorAndFinish(String.format("%s(%s)", getString(R.string.pay_failed), message));
                        return;
                    }
                }
                showErrorAndFinish(String.format("%s", getString(R.string.pay_failed)));
            } else if (RESULT_OK == resultCode) {
                qrImage.setImageURI(Uri.parse("res://" + getPackageName() + "/" + R.drawable.pay_success));
                payChannel = "LKL_";
                String traceNo = StringUtils.emptyString();
                if (data != null) {
                    // Missing extras fall back to an empty Bundle, so the lookups below return
                    // null instead of throwing.
                    Bundle b = data.getExtras() != null ? data.getExtras() : new Bundle();
                    String payType = b.getString("pay_tp");
                    // This local shadows the payType field; a missing pay_tp becomes "0", giving
                    // payChannel LKL_0, while pay_tp 1 gives LKL_1.
                    if (payType == null) payType = "0";
                    String txnDetail = b.getString("txndetail");

                    traceNo = StringUtils.emptyString();
                    // A null or malformed txndetail, or one without systraceno, throws and is
                    // swallowed, leaving traceNo empty; the payment is still recorded below.
                    try {
                        JSONObject jo = new JSONObject(txnDetail);
                        traceNo = jo.getString("systraceno");
                    } catch (Exception e1) {
                    }
                    payChannel = "LKL_" + payType;
                }

                // Marks the prepared flow paid with the trade number and trace number before
                // finishing with RESULT_OK.
                PayFlowManager.getDefaultManager().updateLakalaDevicePaySuccess(application.getDatabase(),
                        orderNo, orderNo, traceNo);
                finishWithOk();
            } else {
                // Any other result code also counts as a failure.
                showErrorAndFinish(String.format("%s", getString(R.string.pay_failed)));
            }
        } else if (requestCodeLakalaRefundPay == requestCode) {
            payPending = true;
            // Only RESULT_OK finishes after a refund; other codes leave the dialog open with
            // payPending set.
            if (RESULT_OK == resultCode) {
                finishAfterRefund();
            }
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pop_pay_ylcard);
        readPayType();

        cancelButton = findViewById(R.id.btnCancel);
        qrImage = findViewById(R.id.imgQrcode);

        TextView title = findViewById(R.id.tvTitle);
        // The title shows the daizhifu label and the unpaid amount as PayFlowManager formats it.
        title.setText(String.format(Locale.getDefault(), "%s: %s",
                getString(R.string.daizhifu), PayFlowManager.getDefaultManager().getNotPaidAmountString()));

        findViewById(R.id.btnClose).setOnClickListener(v -> PopPayLakalaActivity.this.onCloseClicked(v));

        cancelButton.setOnClickListener(v -> PopPayLakalaActivity.this.onCancelClicked(v));

        // payChannel starts as CRE and is replaced only on a successful payment answer.
        payChannel = "CRE";
        if (isScanPayType()) {
            GenericDraweeHierarchy ly = new GenericDraweeHierarchyBuilder(getResources())
                    .setPlaceholderImage(getResources().getDrawable(R.drawable.lakala_scan))
                    .build();
            qrImage.setHierarchy(ly);
        } else {
            GenericDraweeHierarchy ly = new GenericDraweeHierarchyBuilder(getResources())
                    .setPlaceholderImage(getResources().getDrawable(R.drawable.ci_tiao))
                    .build();
            qrImage.setHierarchy(ly);
        }

        // Read on every creation, including recreation; orderNo, by contrast, is restored from
        // saved state below.
        amount = PayFlowManager.getDefaultManager().getNotPaidAmount();
        refundAmount = "";
        setDialogSize((ViewGroup) findViewById(R.id.containerParent), 0.9f, -1f, true);

        // A saved order number means a launch already happened, so the order and flag are restored
        // and no new flow or launch is made.
        if (savedInstanceState != null && savedInstanceState.getString("orderNo") != null) {
            orderNo = savedInstanceState.getString("orderNo");
            payPending = savedInstanceState.getBoolean("payPending");
            return;
        }

        orderNo = TradeNoGenerator.genTradeNo();

        // The prepared flow is stored before launching; if PayFlowManager rejects it, its message
        // is shown and the payment app is never started.
        Rslt<String> r = PayFlowManager.getDefaultManager().addPayFlowPrepare(application.getDatabase(),
                getAppConfig().DogNo, "" + amount, orderNo);
        if (!r.isDefaultBizSuccess()) {
            showLongOrShortToast(r.getMessage());
            finish();
            return;
        }

        launchPayApp();
    }

    /**
     * Saves the two values onCreate checks to avoid a second launch after recreation.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("orderNo", orderNo);
        outState.putBoolean("payPending", payPending);
    }

    protected void finishAfterRefund() {
        if (DebugConfig.ShowFoodNo) {

        }

        finish();
    }

    /**
     * Mirrors launchPayApp with other proc_cd values, refundAmount and request code 11, so its
     * answer lands in the refund branch of onActivityResult.
     */
    public void refundLakala() {
        try {
            ComponentName cn = new ComponentName("com.lkl.cloudpos.payment",
                "com.lkl.cloudpos.payment.activity.MainMenuActivity");
            Intent intent = new Intent();
            intent.setComponent(cn);

            Bundle mBundle = new Bundle();
            mBundle.putString("msg_tp", "0200");
            if (isScanPayType()) {
                mBundle.putString("pay_tp", "1");
                mBundle.putString("proc_cd", "680000");
            } else {
                mBundle.putString("pay_tp", "0");
                mBundle.putString("proc_cd", "200000");
            }

            mBundle.putString("proc_tp", "00");
            mBundle.putString("amt", refundAmount);
            mBundle.putString("order_no", orderNo);
            mBundle.putString("appid", getPackageName());
            mBundle.putString("time_stamp", TradeNoGenerator.getLakalaTimeStamp());
            mBundle.putString("order_info", "POS反结账");

            intent.putExtras(mBundle);
            payPending = false;
            startActivityForResult(intent, requestCodeLakalaRefundPay);
        } catch (Exception e) {
            payPending = true;
            showErrorAndFinish(getString(R.string.refund_error));
        }
    }
}
