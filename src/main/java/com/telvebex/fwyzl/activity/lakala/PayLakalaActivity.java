/*
 * Starts an external payment app by explicit component, waits for its result, and then submits the
 * online payment through the inherited pay flow. When payMbLeftScore equals "1", scan mode is
 * used, which changes the codes sent to that app and the placeholder image; any other value uses
 * card mode. Each launch generates outFlowNo from the store's dog number and sends it as order_no.
 * outFlowNo is saved in the instance state, so a recreated screen waits for the pending result
 * instead of launching again. canGoBack is cleared while the external app is open, and restored
 * when it returns or fails to start.
 */
package com.telvebex.fwyzl.activity.lakala;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.view.SimpleDraweeView;
import com.telvebex.fwyzl.activity.pay.PayBaseActivity;
import com.telvebex.fwyzl.saas.R;

import i1.PayEndInfo;

import java.util.Locale;

import util.StringUtils;

import org.json.JSONObject;

import t1.BillManager;

import e1.TradeNoGenerator;

import f1.PayHelper;

/**
 * 拉卡拉支付结果确认（扫码与刷卡）
 */
public class PayLakalaActivity extends PayBaseActivity {

    private TextView amountText;
    private Button finishButton;
    private SimpleDraweeView qrcodeImage;

    public static void actionStart(Context ac, String payType, String shouldIn, String manuNo, String remark, int tradeEtryFlowId) {
        // Opens this screen through the shared startPayActivity helper, passing the fixed "CRE"
        // argument and an empty string after it; pay type, amount and remark come from the caller.
        startPayActivity(ac, payType, shouldIn, "CRE", StringUtils.emptyString(), manuNo, remark, tradeEtryFlowId, PayLakalaActivity.class);
    }

    private boolean isQrPayType(){
        // Scan mode is chosen only by the exact string "1"; null or any other value means card
        // mode.
        return "1".equals(payMbLeftScore);
    }

    private void startLakalaPayment(){
        // A new trade number is made for each launch. It must be set before the bundle is built
        // because order_no reads it, and a later refund reuses it.
        outFlowNo = TradeNoGenerator.genTradeNo(application.getStoreInfo().getDogNo());
        try {
            // Explicit component launch: if that app is not installed, starting the activity
            // throws, and the catch restores canGoBack and shows the device error.
            ComponentName componetName = new ComponentName("com.lkl.cloudpos.payment", "com.lkl.cloudpos.payment.activity.MainMenuActivity");
            Intent intent = new Intent();
            intent.setComponent(componetName);

            Bundle mBundle = new Bundle();
            mBundle.putString("msg_tp", "0200");            // 消息类型
            if(isQrPayType()) {
                mBundle.putString("pay_tp", "1");               // 扫码支付
                mBundle.putString("proc_cd", "660000");
            } else {
                mBundle.putString("pay_tp", "0");               // 支付类型
                mBundle.putString("proc_cd", "000000");         // 消费
            }
            mBundle.putString("proc_tp", "00");
            // Charges the amount still left to pay as given by BillManager, so a partly paid bill
            // asks only for the remainder.
            mBundle.putString("amt", BillManager.getDefaultManager().getLeftShouldPayAmtString());                   // 金额
            mBundle.putString("order_no", outFlowNo);           // 商户端生成的订单号
            mBundle.putString("appid", getPackageName());   // 调用方应用的包名
            mBundle.putString("time_stamp", TradeNoGenerator.getLakalaTimeStamp());        // 发起交易的时间戳
            mBundle.putString("order_info", "FWZLPayApp付款");
            intent.putExtras(mBundle);
            // Back navigation is blocked before the launch; request code 10 routes the result to
            // the payment branch of onActivityResult.
            canGoBack = false;
            startActivityForResult(intent, 10);

        } catch(Exception e) {
            canGoBack = true;
            showMessageBox(R.string.pay_failed_device_yl, true, true, 5);
        }

    }

    public void refundLakala(){
        try {
            // Refund mirrors the payment launch, with different codes per mode and request code
            // 11. It reuses the current outFlowNo rather than generating a new one, so it carries
            // the number of the last payment launched or restored here.
            ComponentName componetName = new ComponentName("com.lkl.cloudpos.payment", "com.lkl.cloudpos.payment.activity.MainMenuActivity");
            Intent intent = new Intent();
            intent.setComponent(componetName);

            Bundle mBundle = new Bundle();
            mBundle.putString("msg_tp", "0200");            // 消息类型
            if(isQrPayType()) {
                mBundle.putString("pay_tp", "1");               // 扫码支付
                mBundle.putString("proc_cd", "680000");
            } else {
                mBundle.putString("pay_tp", "0");               // 支付类型
                mBundle.putString("proc_cd", "200000");
            }
            mBundle.putString("proc_tp", "00");
            mBundle.putString("amt", BillManager.getDefaultManager().getLeftShouldPayAmtString());                   // 金额
            mBundle.putString("order_no", outFlowNo);           // 商户端生成的订单号
            mBundle.putString("appid", getPackageName());   // 调用方应用的包名
            mBundle.putString("time_stamp", TradeNoGenerator.getLakalaTimeStamp());        // 发起交易的时间戳
            mBundle.putString("order_info", "POS反结账");
            intent.putExtras(mBundle);
            canGoBack = false;
            startActivityForResult(intent, 11);

        } catch(Exception e) {
            canGoBack = true;
            showMessageBox(R.string.refund_error, true, true, 5);
        }
    }

    @Override
    protected void parseIntent(Intent it){

    }

    @Override
    protected PayHelper createDataManager() {
        return null;
    }

    @Override
    protected void showErrorMessage(String msg) {
        // For example, a msg of "timeout" shows the failure text followed by "(timeout)", while a
        // null or blank msg shows the text alone; the finish button then appears so the user can
        // submit again.
        showMessageBox(StringUtils.isNullOrTrimEmpty(msg)?String.format(Locale.CHINA, "%s", getString(R.string.report_pay_finish_failed)) : String.format(Locale.CHINA, "%s(%s)", getString(R.string.report_pay_finish_failed), msg), true,true,5);
        finishButton.setVisibility(View.VISIBLE);
    }

    @Override
    protected void handlePayResult(PayEndInfo endInfo) {}

    @Override
    protected void showPayMessage(String flowNo) {}

    // 支付返回后提交交易信息
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Request codes owned by the base pay flow are handled there first, so only this screen's
        // own codes 10 and 11 reach the branches below.
        if(isPayResultCode(requestCode)){
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }

        if(10 == requestCode){
            canGoBack = true;
            // -1 is RESULT_OK. The image switches to the success picture, and payNo becomes "LKL_"
            // plus the returned pay_tp, for example "LKL_1" for a scan payment.
            if (resultCode == -1) {
                qrcodeImage.setImageURI(Uri.parse("res://" + getPackageName() + "/" + R.drawable.pay_success));
                payNo = "LKL_";
                if (data != null && data.getExtras() != null) {
                    Bundle b = data.getExtras();
                    // 支付流水号
                    String payTp = b.getString("pay_tp", "0");// 0-银联卡，1-扫码类
                    String txndetail = b.getString("txndetail");
                    String systraceno = StringUtils.emptyString();
                    // systraceno is read from the txndetail JSON; a missing or malformed txndetail
                    // leaves payCardNo empty instead of failing.
                    try {
                        JSONObject jo = new JSONObject(txndetail);
                        systraceno = jo.getString("systraceno");
                    } catch (Exception e){}
                    payCardNo = systraceno;
                    payNo += payTp;
                }
                // Submission happens even when no extras came back, with payNo left as "LKL_".
                submitOnlinePay();
            } else if (resultCode != 0 && resultCode != -2) {
                showMessageBox(R.string.pay_failed, true, true, 5);
                canGoBack = true;
            } else {
                canGoBack = true;
                String reason = null;
                if(data != null && data.getExtras() != null){
                    reason = data.getExtras().getString("reason");
                }
                if(reason != null) {
                    showMessageBox(getString(R.string.pay_failed) + "("+reason+")", true, true, 5);
                }
                else {
                    showMessageBox(R.string.pay_failed, true,true,5);
                }
            }
        } else if (11 == requestCode){
            canGoBack = true;
            // Only a successful refund closes the screen; any other result leaves it open with
            // back navigation restored.
            if (resultCode == -1) {
                finish();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay_ylcard);

        readIntentExtras();

        amountText = (TextView) findViewById(R.id.tvPayAmount);
        finishButton = (Button) findViewById(R.id.btnPayFinish);
        qrcodeImage = (SimpleDraweeView) findViewById(R.id.imgQrcode);

        // The placeholder picture matches the mode, and a successful payment replaces it with the
        // success picture.
        if(isQrPayType()){
            GenericDraweeHierarchy hierarchy = new GenericDraweeHierarchyBuilder(getResources())
                    .setPlaceholderImage(getResources().getDrawable(R.drawable.lakala_scan))
                    .build();
            qrcodeImage.setHierarchy(hierarchy);
        } else {
            GenericDraweeHierarchy hierarchy = new GenericDraweeHierarchyBuilder(getResources())
                    .setPlaceholderImage(getResources().getDrawable(R.drawable.ci_tiao))
                    .build();
            qrcodeImage.setHierarchy(hierarchy);
        }

        initToolbar(title).setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Toolbar back closes the screen only when handleBackPress returns true.
                if(handleBackPress()) {
                    finish();
                }
            }
        });
        amountText.setText(BillManager.getDefaultManager().getLeftShouldPayAmtString());
        finishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Resubmits the online payment with the payNo and payCardNo already captured,
                // without launching the external app again.
                submitOnlinePay();
            }
        });
        // The payment is launched immediately when the page first opens. A recreated page keeps
        // the saved outFlowNo and waits for the pending result instead.
        if (savedInstanceState == null) {
            startLakalaPayment();
        } else {
            // Reads the key written in onSaveInstanceState, so the pending result is matched to
            // the same trade number.
            outFlowNo = savedInstanceState.getString("lakala_out_flow_no");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saving outFlowNo keeps the trade number if the screen is recreated while the external
        // app is in front.
        outState.putString("lakala_out_flow_no", outFlowNo);
    }
}
