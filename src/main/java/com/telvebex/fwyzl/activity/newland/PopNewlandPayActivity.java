/*
 * Runs one card payment for the amount still unpaid in PayFlowManager. On first creation it
 * generates a trade number, records a prepared pay flow in the database and launches an external
 * payment app with request code 10. A RESULT_OK from that app reads pay_tp and a trace number from
 * the returned extras and marks the pay flow successful. It then finishes with RESULT_OK; other
 * results show a toast and finish. While the external app is open, pendingPayment is false and the
 * close and cancel buttons do nothing. The order number, amount and that flag are saved so that a
 * recreated instance waits for the result instead of starting a new order.
 */
package com.telvebex.fwyzl.activity.newland;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import order.PayFlowManager;

import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.view.SimpleDraweeView;
import com.telvebex.fwyzl.activity.share.BaseDialogActivity;
import com.telvebex.fwyzl.config.DebugConfig;
import com.telvebex.fwyzl.saas.R;
import com.tencent.wcdb.core.Database;

import java.util.Locale;

import org.json.JSONObject;

import com.telvebex.core.domain.Rslt;

import e1.TradeNoGenerator;
import util.StringUtils;

public class PopNewlandPayActivity extends BaseDialogActivity {
    /**
     * Cleared just before the external app is launched; set to true after any result from it or
     * when the launch fails. isBackAllowed returns it.
     */
    private boolean pendingPayment;
    private Button cancelButton;
    private String orderNo;
    private double amount;
    private SimpleDraweeView qrImageView;
    /**
     * Starts as "CRE" in onCreate. On a successful payment it becomes "LKL_" plus the returned
     * pay_tp, for example "LKL_1" for "1".
     */
    private String channelPrefix;
    /**
     * Set to an empty string in onCreate and sent as amt by refundYlCard.
     */
    private String refundAmount;

    private void finishIfDone() {
        // Finishes only when pendingPayment is true, so both buttons are ignored while the
        // external app is handling the payment.
        if(isBackAllowed()) {
            this.finish();
        }
    }

    private void showMessageAndFinish(String message) {
        // No result is set, so the caller receives RESULT_CANCELED.
        showLongOrShortToast(message);
        this.finish();
    }

    private void readIntent() {
        Intent intent = getIntent();
    }

    private void onCloseClicked(View view) {
        finishIfDone();
    }

    private void onCancelClicked(View view) {
        finishIfDone();
    }

    public static void actionStartForResult(Context fromContext, int requestCode) {
        // The context must be an Activity, or the cast throws ClassCastException.
        Intent intent = new Intent(fromContext, PopNewlandPayActivity.class);
        ((Activity) fromContext).startActivityForResult(intent, requestCode);
    }

    private void startNewlandPay() {
        try {
            ComponentName comp = new ComponentName("com.newland.caishen", "com.newland.caishen.ui.activity.MainActivity");
            Intent intent = new Intent();
            intent.setComponent(comp);
            Bundle bundle = new Bundle();
            bundle.putString("msg_tp", "0200");                     //报文类型
            bundle.putString("pay_tp", "0");                        //支付方式 1 扫码 0 刷卡
            bundle.putString("proc_tp", "00");
            bundle.putString("proc_cd", "000000");                  //处理码
            // Concatenation uses Java's double formatting, so an amount of 12.5 is sent as "12.5"
            // and 10 as "10.0".
            bundle.putString("amt", amount + "");
            bundle.putString("order_no", orderNo);
            bundle.putString("appid",getPackageName());             //应用ID
            bundle.putString("time_stamp", TradeNoGenerator.getNewlandTimeStamp());
            bundle.putString("print_info", "FWZLPayApp付款");

            intent.putExtras(bundle);
            // Cleared before launching so the dialog's buttons do nothing until a result returns.
            pendingPayment = false;
            startActivityForResult(intent, 10);
        } catch (Exception e) {
            // If the launch throws (for example, the app is not installed), the buttons are
            // enabled again and the dialog closes with pay_failed_device_yl.
            pendingPayment = true;
            showMessageAndFinish(getString(R.string.pay_failed_device_yl));
        }
    }

    private void setOkResult() {
        Intent resultIntent = new Intent();
        setResult(RESULT_OK, resultIntent);
    }

    private void finishWithOk() {
        setOkResult();
        this.finish();
    }

    @Override
    protected boolean isBackAllowed() {
        // Back and close are allowed only when no external payment is in progress.
        return pendingPayment;
    }

    protected void onPayFinished(){
        if(DebugConfig.ShowFoodNo) {
            finish();
        } else {
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(10 == requestCode){
            // Any result for request 10 re-enables the buttons, whether it is success or failure.
            pendingPayment = true;
            switch (resultCode) {
                case Activity.RESULT_OK:
                    qrImageView.setImageURI(Uri.parse("res://" + this.getPackageName() + "/2131231193"));
                    String payMethodTag = "0";
                    String traceNo = StringUtils.emptyString();
                    channelPrefix = "LKL_";
                    if(data != null && data.getExtras() != null) {
                        Bundle bundle = data.getExtras();
                        // A missing pay_tp falls back to "0".
                        payMethodTag = bundle.getString("pay_tp");
                        if(payMethodTag == null) {
                            payMethodTag = "0";
                        }
                        String txnDetail = bundle.getString("txndetail");
                        traceNo = StringUtils.emptyString();
                        // If txndetail is missing, is not JSON or has no systraceno, the exception
                        // is ignored and traceNo stays empty.
                        try {
                            JSONObject jo = new JSONObject(txnDetail);
                            traceNo = jo.getString("systraceno");
                        } catch (Exception e) {
                        }
                        channelPrefix = "LKL_" + payMethodTag;
                    }
                    Database db = application.getDatabase();
                    // orderNo is passed as both of the first two arguments, along with the trace
                    // number read above.
                    PayFlowManager.getDefaultManager().updateNewlandDevicePaySuccess(db, orderNo, orderNo, traceNo);

                    // The success result is set before finishing, so the caller receives
                    // RESULT_OK.
                    finishWithOk();
                    break;
                case Activity.RESULT_CANCELED:
                case -2:
                    boolean flag = false;
                    if(data != null) {
                        String sMessage = data.getStringExtra("reason");
                        if(sMessage != null) {
                            flag = true;
                            // Reason "X" shows as pay_failed followed by "(X)"; result code -2
                            // takes the same path as a cancel.
                            showMessageAndFinish(String.format("%s(%s)", getString(R.string.pay_failed), sMessage));
                        }
                    }
                    if(!flag) {
                        showMessageAndFinish(String.format("%s", getString(R.string.pay_failed)));
                    }
                    break;
                default:
                    showMessageAndFinish(String.format("%s", getString(R.string.pay_failed)));
                    break;
            }
        } else if(11 == requestCode){
            // 退款成功后继续场景
            pendingPayment = true;
            // Only RESULT_OK leads to onPayFinished; any other code leaves the dialog open with
            // its buttons enabled.
            switch (resultCode) {
                case Activity.RESULT_OK:
                    onPayFinished();
                    break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pop_pay_ylcard);
        readIntent();
        cancelButton = findViewById(R.id.btnCancel);
        qrImageView = findViewById(R.id.imgQrcode);
        TextView tvTitle = findViewById(R.id.tvTitle);
        // The title shows the unpaid amount as formatted by PayFlowManager.
        tvTitle.setText(String.format(Locale.getDefault(), "%s: %s", getString(R.string.daizhifu), PayFlowManager.getDefaultManager().getNotPaidAmountString()));
        findViewById(R.id.btnClose).setOnClickListener(this::onCloseClicked);
        cancelButton.setOnClickListener(this::onCancelClicked);
        channelPrefix = "CRE";
        GenericDraweeHierarchyBuilder builer = new GenericDraweeHierarchyBuilder(getResources());
        Drawable defaultDrawable = getResources().getDrawable(R.drawable.ci_tiao);
        GenericDraweeHierarchy hierarchy = builer.setPlaceholderImage(defaultDrawable).build();
        qrImageView.setHierarchy(hierarchy);
        // 获取待支付金额
        amount = PayFlowManager.getDefaultManager().getNotPaidAmount();
        // Empty until something assigns a refund amount.
        refundAmount = "";
        setDialogSize((ViewGroup) findViewById(R.id.containerParent), 0.9f, -1, true);
        // A recreated instance restores the order, amount and flag and returns early. It creates
        // no new trade number, no new prepared flow and no second launch, and it waits for
        // onActivityResult.
        if(savedInstanceState != null) {
            orderNo = savedInstanceState.getString("orderNo");
            amount = savedInstanceState.getDouble("amount");
            pendingPayment = savedInstanceState.getBoolean("pendingPayment");
            return;
        }
        // 生成流水并保存
        orderNo = TradeNoGenerator.genTradeNo();
        Database db = application.getDatabase();
        // The amount goes in as its string form, such as "12.5", together with the configured
        // DogNo and the new trade number.
        Rslt<String> rslt = PayFlowManager.getDefaultManager().addPayFlowPrepare(db, getAppConfig().DogNo, "" + amount, orderNo);
        // If the prepared flow is rejected, its message is shown and the dialog closes without a
        // result, so the external app is never launched.
        if(!rslt.isDefaultBizSuccess()) {
            showLongOrShortToast(rslt.getMessage());
            finish();
        } else {
            startNewlandPay();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys match the ones read back in onCreate.
        outState.putString("orderNo", orderNo);
        outState.putDouble("amount", amount);
        outState.putBoolean("pendingPayment", pendingPayment);
    }

    /**
     * Launches the same external app as the payment, with proc_cd "200000" and refundAmount as
     * amt. Its result arrives as request 11, where RESULT_OK leads to onPayFinished.
     */
    public void refundYlCard() {
        try {
            ComponentName comp = new ComponentName("com.newland.caishen", "com.newland.caishen.ui.activity.MainActivity");
            Intent intent = new Intent();
            intent.setComponent(comp);
            Bundle bundle = new Bundle();
            bundle.putString("msg_tp", "0200");                     //报文类型
            bundle.putString("pay_tp", "0");                        //支付方式 1 扫码 0 刷卡
            bundle.putString("proc_tp", "00");
            bundle.putString("proc_cd", "200000");                  //处理码
            bundle.putString("amt", refundAmount);
            bundle.putString("order_no", orderNo);
            bundle.putString("appid",getPackageName());             //应用ID
            bundle.putString("time_stamp", TradeNoGenerator.getNewlandTimeStamp());
            bundle.putString("print_info", "POS反结账");
            intent.putExtras(bundle);
            pendingPayment = false;
            startActivityForResult(intent, 11);
        } catch (Exception e) {
            // If the launch fails, the buttons are enabled again and the dialog closes with
            // refund_error.
            pendingPayment = true;
            showMessageAndFinish(getString(R.string.refund_error));
        }
    }
}
