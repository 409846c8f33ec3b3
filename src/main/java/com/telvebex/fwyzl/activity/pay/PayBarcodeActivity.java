/*
 * Barcode payment screen that picks a payment helper from the payNo code and a layout from the
 * channel type carried in the intent. actionStart builds the shared pay intent, adds the channel
 * value and starts the screen. parseIntent reads the channel value back with 0 as the default, and
 * getLayoutId maps it to one of three layouts.
 */
package com.telvebex.fwyzl.activity.pay;

import android.content.Context;
import android.content.Intent;

import com.telvebex.core.enums.PayChannelType;
import com.telvebex.fwyzl.saas.R;

import e1.PayApi;

import f1.PayHelper;

import g1.AliPayHelper;
import g1.CsrcPayHelper;
import g1.DlbPayHelper;
import g1.LcSbPayHelper;
import g1.LsPayHelper;
import g1.PdPayHelper;
import g1.SxfPayHelper;
import g1.WxPayHelper;

import i1.PayEndInfo;

import util.StringUtils;

/**
 * 微信/支付宝条码界面
 */
public class PayBarcodeActivity extends PayBaseBarcodeActivity {
    protected int payChannelValue;

    public static void actionStart(Context context, String payNo, String cardNo,
                                   String mobile, String leftAmt, int leftScore, String origionalPayNo, PayChannelType payChannelType) {
        // Here the fourth argument carries the original payment number, where NewlandPayActivity
        // passes the fixed code CRE.
        Intent intent = PayBaseActivity.buildPayIntent(context, payNo, cardNo, origionalPayNo, StringUtils.emptyString(), mobile,
                leftAmt, leftScore, PayBarcodeActivity.class);
        intent.putExtra("payChannelType", payChannelType.getValue());
        // The intent is built first rather than started through the shared starter, so the channel
        // extra can be added before launch.
        context.startActivity(intent);
    }

    @Override
    protected void parseIntent(Intent intent) {
        payChannelValue = intent.getIntExtra("payChannelType", 0);
    }

    @Override
    protected PayHelper createDataManager() {
        // Matching is exact and case-sensitive, so ALI yields AliPayHelper but ali falls through
        // to null. Each helper gets its own new PayApi.
        if ("LS".equals(payNo)) {
            return new LsPayHelper(new PayApi());
        } else if ("LcSb".equals(payNo)) {
            return new LcSbPayHelper(new PayApi());
        } else if ("SXF".equals(payNo)) {
            return new SxfPayHelper(new PayApi());
        } else if ("ALI".equals(payNo)) {
            return new AliPayHelper(new PayApi());
        } else if ("WX".equals(payNo)) {
            return new WxPayHelper(new PayApi());
        } else if ("DLB".equals(payNo)) {
            return new DlbPayHelper(new PayApi());
        } else if ("PD".equals(payNo)) {
            return new PdPayHelper(new PayApi());
        } else if ("CSRC".equals(payNo)) {
            return new CsrcPayHelper(new PayApi());
        }

        return null;
    }

    @Override
    protected void handlePayResult(PayEndInfo endInfo) {

    }

    @Override
    protected int getLayoutId() {
        // Third-party mix and official WeChat have their own layouts. Every other value, including
        // a missing extra read as 0, takes the same checks and otherwise falls back to the Alipay
        // layout.
        if (payChannelValue == PayChannelType.ThirdMix.getValue()) {
            return R.layout.activity_pay_third_barcode;
        } else if (payChannelValue == PayChannelType.OfficialWx.getValue()) {//官方微信
            return R.layout.activity_pay_wx_barcode;
        }

        return R.layout.activity_pay_ali_barcode;//官方支付宝
    }
}
