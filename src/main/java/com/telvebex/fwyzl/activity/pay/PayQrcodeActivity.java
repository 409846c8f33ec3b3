/*
 * Takes a QR-code payment for the remaining bill amount through one of several payment helpers.
 * actionStart builds the pay intent with the channel type and the foods text. parseIntent reads
 * them back, getLayoutId picks the layout by channel, and createDataManager picks the helper by
 * payNo. requestPayment then starts either a WeChat-style or an Alipay-style QR code with the same
 * set of arguments.
 */
package com.telvebex.fwyzl.activity.pay;

import android.content.Context;
import android.content.Intent;

import com.telvebex.core.enums.PayChannelType;
import com.telvebex.fwyzl.saas.R;

import f1.PayHelper;

import g1.AliPayHelper;
import g1.CsrcPayHelper;
import g1.DlbPayHelper;
import g1.LcSbPayHelper;
import g1.LsPayHelper;
import g1.PdPayHelper;
import g1.SxfPayHelper;
import g1.WxPayHelper;

import e1.PayApi;

import i1.PayEndInfo;

import util.StringUtils;

import t1.BillManager;

public class PayQrcodeActivity extends PayBaseQrcodeActivity {
    /**
     * Holds the integer value of the PayChannelType and is 0 when the extra is missing.
     */
    protected int payChannelType;
    /**
     * Never null: both actionStart and parseIntent turn null into an empty string.
     */
    private String foods;
  

    public static void actionStart(Context context,
                                   String title,
                                   String tableNo,
                                   String uniqueFlowNo,
                                   int prtBillCount,
                                   String payFlowNo,
                                   String foods,
                                   PayChannelType payChannelType) {
        Intent intent = PayBaseActivity.buildPayIntent(context, title,
                tableNo,
                payFlowNo,
                StringUtils.emptyString(),
                StringUtils.emptyString(),
                uniqueFlowNo,
                prtBillCount,
                PayQrcodeActivity.class);
        // Stored as the enum's int value, so every channel check in this class compares ints.
        intent.putExtra("payChannelType", payChannelType.getValue());
        intent.putExtra("foods", StringUtils.notNullString(foods));

        context.startActivity(intent);
    }

    @Override
    protected int getLayoutId() {
        int layoutId;
        // ThirdMix gets the third-party layout, OfficialWx and ThirdWx get the WeChat layout, and
        // any other value, including the default 0, falls through to the Alipay layout.
        if (payChannelType == PayChannelType.ThirdMix.getValue()) {
            layoutId = R.layout.activity_pay_third_qrcode;
        } else if (payChannelType == PayChannelType.OfficialWx.getValue() || payChannelType == PayChannelType.ThirdWx.getValue()) {
            layoutId = R.layout.activity_pay_wx_qrcode;
        } else {
            layoutId = R.layout.activity_pay_ali_qrcode;
        }
        return layoutId;
    }

    @Override
    protected void requestPayment() {
        // The ThirdMix and WeChat branches make identical startWxQrcode calls and differ only in
        // layout; every other channel calls startAliQrcode with the same arguments.
        if (payChannelType == PayChannelType.ThirdMix.getValue()) {
            // The subject is the app name, the pay subject and the store's dogNo in brackets. The
            // amount is the bill's remaining amount to pay, read at the time of the call.
            dataManager.startWxQrcode(PayQrcodeActivity.this,
                    payNo,
                    dataManager.getStoreInfo().getDogNo(),
                    getString(com.umeng.umzid.R.string.app_name) + getString(R.string.pay_subject) + "(" + dataManager.getStoreInfo().getDogNo() + ")",
                    BillManager.getDefaultManager().getLeftShouldPayAmtString(),
                    getString(R.string.pay_subject),
                    StringUtils.emptyString(),
                    null,
                    "0",
                    foods,
                    outFlowNo,
                    payHandler);
        } else if (payChannelType == PayChannelType.OfficialWx.getValue() || payChannelType == PayChannelType.ThirdWx.getValue()) {
            dataManager.startWxQrcode(PayQrcodeActivity.this,
                    payNo,
                    dataManager.getStoreInfo().getDogNo(),
                    getString(com.umeng.umzid.R.string.app_name) + getString(R.string.pay_subject) + "(" + dataManager.getStoreInfo().getDogNo() + ")",
                    BillManager.getDefaultManager().getLeftShouldPayAmtString(),
                    getString(R.string.pay_subject),
                    StringUtils.emptyString(),
                    null,
                    "0",
                    foods,
                    outFlowNo,
                    payHandler);
        } else {
            dataManager.startAliQrcode(PayQrcodeActivity.this,
                    payNo,
                    dataManager.getStoreInfo().getDogNo(),
                    getString(com.umeng.umzid.R.string.app_name) + getString(R.string.pay_subject) + "(" + dataManager.getStoreInfo().getDogNo() + ")",
                    BillManager.getDefaultManager().getLeftShouldPayAmtString(),
                    getString(R.string.pay_subject),
                    StringUtils.emptyString(),
                    null,
                    "0",
                    foods,
                    outFlowNo,
                    payHandler);
        }
    }

    @Override
    protected void parseIntent(Intent intent) {
        this.payChannelType = intent.getIntExtra("payChannelType", 0);
        // Both values are read back with the same keys that actionStart wrote.
        this.foods = StringUtils.notNullString(intent.getStringExtra("foods"));
    }

    @Override
    protected PayHelper createDataManager() {
        PayHelper dataManager = null;
        // payNo is matched exactly and case-sensitively. A null or unknown payNo matches no
        // branch, so the method returns null.
        if ("LS".equals(payNo)) {
            dataManager = new LsPayHelper(new PayApi());
        } else if ("LcSb".equals(payNo)) {
            dataManager = new LcSbPayHelper(new PayApi());
        } else if ("SXF".equals(payNo)) {
            dataManager = new SxfPayHelper(new PayApi());
        } else if ("ALI".equals(payNo)) {
            dataManager = new AliPayHelper(new PayApi());
        } else if ("WX".equals(payNo)) {
            dataManager = new WxPayHelper(new PayApi());
        } else if ("DLB".equals(payNo)) {
            dataManager = new DlbPayHelper(new PayApi());
        } else if ("PD".equals(payNo)) {
            dataManager = new PdPayHelper(new PayApi());
        }else if ("CSRC".equals(payNo)) {
            dataManager = new CsrcPayHelper(new PayApi());
        }
        return dataManager;
    }

    @Override
    protected void handlePayResult(PayEndInfo payEndInfo) {
    }



}
