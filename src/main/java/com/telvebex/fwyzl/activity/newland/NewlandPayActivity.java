/*
 * Hands the remaining bill amount to an external card-payment app through an explicit component
 * intent, then, when a result comes back, records the card type and trace number and submits the
 * online payment. onCreate builds the screen and shows the amount. It launches the payment app
 * only on first creation, and outFlowNo is saved and restored across recreation. Request code 10
 * marks a payment launch and 11 marks a reversal started by refundYlCard. canGoBack is cleared
 * while the external app is open and restored when it returns or fails to start, and the finish
 * button resends submitOnlinePay after an error is shown.
 */
package com.telvebex.fwyzl.activity.newland;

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

import e1.TradeNoGenerator;

import f1.PayHelper;

import i1.PayEndInfo;

import java.util.Locale;

import util.StringUtils;

import org.json.JSONObject;

import t1.BillManager;

/**
 * 新大陆银联扫卡
 */
public class NewlandPayActivity extends PayBaseActivity {
    private TextView payAmountView;
    private Button finishButton;
    /**
     * Shows a placeholder drawable set in onCreate; the image is replaced after a successful
     * payment result.
     */
    private SimpleDraweeView qrCodeView;

    /**
     * 新大陆银联扫卡支付入口
     */
    public static void actionStart(Context context, String payNo, String cardNo,
                                   String mobile, String leftAmt, int leftScore) {
        // CRE fills the argument position that PayBarcodeActivity uses for the original payment
        // number, and the next argument is left empty.
        PayBaseActivity.startPayActivity(context, payNo, cardNo, "CRE", StringUtils.emptyString(), mobile,
                leftAmt, leftScore, NewlandPayActivity.class);
    }

    @Override
    protected PayHelper createDataManager() {
        return null;
    }

    @Override
    protected void parseIntent(Intent intent) {

    }

    @Override
    protected void showPayMessage(String msg) {
    }

    @Override
    protected void showErrorMessage(String msg) {
        // A blank msg shows only the failure text; otherwise msg is appended in parentheses, so
        // failure text X with msg timeout becomes X(timeout).
        showMessageBox(StringUtils.isNullOrTrimEmpty(msg) ?
                String.format(Locale.CHINA, "%s", getString(R.string.report_pay_finish_failed)) :
                String.format(Locale.CHINA, "%s(%s)", getString(R.string.report_pay_finish_failed), msg),
                true, true, 5);
        // The finish button is revealed only here, letting the user retry submitOnlinePay after a
        // failure.
        finishButton.setVisibility(View.VISIBLE);
    }

    @Override
    protected void handlePayResult(PayEndInfo endInfo) {

    }

    /**
     * 启动银联支付
     */
    private void launchNewlandPay() {
        // A fresh order number is derived from the store's dog number on every launch, and
        // refundYlCard later sends this same outFlowNo.
        outFlowNo = TradeNoGenerator.genTradeNo(application.getStoreInfo().getDogNo());
        try {
            // If the target app is not installed, startActivityForResult throws
            // ActivityNotFoundException, and the catch re-enables back navigation and shows the
            // device error.
            ComponentName com = new ComponentName("com.newland.caishen", "com.newland.caishen.ui.activity.MainActivity");
            Intent intent = new Intent();
            intent.setComponent(com);
            Bundle bundle = new Bundle();// 构造Bundle传递数据
            bundle.putString("msg_tp", "0200");// 消息类型
            bundle.putString("pay_tp", "0");// 支付方式
            bundle.putString("proc_tp", "00");// 处理方式
            // This processing code, the print text and request code 10 are the only things that
            // differ from the reversal bundle in refundYlCard.
            bundle.putString("proc_cd", "000000");// 交易处理码
            bundle.putString("amt", BillManager.getDefaultManager().getLeftShouldPayAmtString());// 交易金额
            bundle.putString("order_no", outFlowNo);// 订单号
            bundle.putString("appid", this.getPackageName());// 应用标识
            bundle.putString("time_stamp", TradeNoGenerator.getNewlandTimeStamp());// 交易时间
            bundle.putString("print_info", "FWZLPayApp付款");// 小票打印内容
            intent.putExtras(bundle);
            // Back navigation is blocked before the launch and is re-enabled in onActivityResult
            // or in the catch.
            canGoBack = false;
            startActivityForResult(intent, 10);
        } catch (Exception e) {
            canGoBack = true;
            showMessageBox(R.string.pay_failed_device_yl, true, true, 5);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        // Request codes owned by the base class go to super first, so they never reach the 10 and
        // 11 branches below.
        if (isPayResultCode(requestCode)) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        if (10 == requestCode) {//新大陆支付
            canGoBack = true;
            switch (resultCode) {
                case RESULT_OK:
                    qrCodeView.setImageURI(Uri.parse("res://" + getPackageName() + "/2131231162"));
                    // Default payment code when no extras come back; in that case payCardNo keeps
                    // its previous value.
                    payNo = "LKL_";
                    String cardType;
                    String systraceno;
                    if (data != null && data.getExtras() != null) {
                        Bundle bundle = data.getExtras();
                        cardType = bundle.getString("pay_tp");
                        // A missing pay_tp defaults to 0, so payNo becomes LKL_0.
                        if (cardType == null) {
                            cardType = "0";
                        }
                        //卡类型
                        String txndetail = bundle.getString("txndetail");
                        // A missing or malformed txndetail, or one without systraceno, leaves the
                        // trace number empty instead of failing the payment.
                        try {
                            JSONObject jsonTxndetailObj = new JSONObject(txndetail);
                            systraceno = jsonTxndetailObj.getString("systraceno");//银行卡支付流水号
                        } catch (Exception e) {
                            systraceno = StringUtils.emptyString();
                        }
                        payCardNo = systraceno;
                        payNo = "LKL_" + cardType;
                    }
                    // Submission goes ahead even without extras, using the defaults set above.
                    submitOnlinePay();
                    break;
                // Result code -2 is treated as a cancel. A reason extra is shown in parentheses,
                // and the early return skips the generic failure message.
                case -2:
                case RESULT_CANCELED:
                    if (data != null && data.getExtras() != null) {
                        Bundle bundle = data.getExtras();
                        String reason = bundle.getString("reason");
                        if (reason != null) {
                            showMessageBox(getString(R.string.pay_failed) + "(" + reason + ")", true, true, 5);
                            return;
                        }
                    }
                    showMessageBox(R.string.pay_failed, true, true, 5);
                    break;
                default:
                    showMessageBox(R.string.pay_failed, true, true, 5);
                    break;
            }
        } else if (11 == requestCode) {
            canGoBack = true;
            if (resultCode == RESULT_OK) {
                finish();
            }

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay_ylcard);

        readIntentExtras();

        payAmountView = (TextView) findViewById(R.id.tvPayAmount);
        finishButton = (Button) findViewById(R.id.btnPayFinish);
        qrCodeView = (SimpleDraweeView) findViewById(R.id.imgQrcode);

        GenericDraweeHierarchy hierarchy = new GenericDraweeHierarchyBuilder(getResources())
                .setPlaceholderImage(getResources().getDrawable(R.drawable.ci_tiao))
                        .build();
        qrCodeView.setHierarchy(hierarchy);

        // The toolbar arrow closes the screen only when handleBackPress returns true.
        initToolbar(title).setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (handleBackPress()) {
                    finish();
                }
            }
        });

        // Shows the same remaining-amount string that launchNewlandPay sends as amt.
        payAmountView.setText(BillManager.getDefaultManager().getLeftShouldPayAmtString());
        finishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitOnlinePay();
            }
        });
        // The payment app is launched as soon as the screen is first created. A recreated screen
        // keeps the saved outFlowNo and waits for the pending result instead.
        if (savedInstanceState == null) {
            launchNewlandPay();
        } else {
            outFlowNo = savedInstanceState.getString("newland_out_flow_no");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The key must match the one read back in onCreate for a recreated screen.
        outState.putString("newland_out_flow_no", outFlowNo);
    }

    /**
     * 新大陆POS反结账
     */
    public void refundYlCard() {
        try {
            ComponentName com = new ComponentName("com.newland.caishen", "com.newland.caishen.ui.activity.MainActivity");
            Intent intent = new Intent();
            intent.setComponent(com);
            Bundle bundle = new Bundle();// 构造Bundle传递数据
            bundle.putString("msg_tp", "0200");// 消息类型
            bundle.putString("pay_tp", "0");// 支付方式
            bundle.putString("proc_tp", "00");// 处理方式
            // Processing code 200000 and request code 11 mark a reversal. It reuses outFlowNo and
            // the current remaining amount, and a successful result closes the screen in
            // onActivityResult.
            bundle.putString("proc_cd", "200000");// 交易处理码
            bundle.putString("amt", BillManager.getDefaultManager().getLeftShouldPayAmtString());// 交易金额
            bundle.putString("order_no", outFlowNo);// 订单号
            bundle.putString("appid", this.getPackageName());// 应用标识
            bundle.putString("time_stamp", TradeNoGenerator.getNewlandTimeStamp());// 交易时间
            bundle.putString("print_info", "POS反结账");// 小票打印内容
            intent.putExtras(bundle);
            canGoBack = false;
            startActivityForResult(intent, 11);
        } catch (Exception e) {
            canGoBack = true;
            showMessageBox(R.string.refund_error, true, true, 5);
        }
    }
}
