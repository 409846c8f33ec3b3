/*
 * Holds one device payment record awaiting refund, parsed from JSON, with the amount formatted as
 * text.
 */
package com.telvebex.core.domain;

import java.util.Locale;

import util.JsonUtils;
import util.NumberFormatUtil;

import org.json.JSONObject;

/**
 * 待反结账退款的设备支付记录（拉卡拉/新大陆）
 */
public class AppRefund {
    public String OutTradeNo;           //订单号
    public String SysTraceNo;           //凭证号
    public double TotalFee;             //交易金额(元)
    public String PayType;              //支付方式 1 扫码 0 刷卡
    public String Remark;
    public String CreateTimeString;

    /**
     * A null or any other PayType counts as card.
     */
    public boolean isScan() {
        return "1".equals(PayType);
    }

    /**
     * 交易金额，两位小数，如 "12.50"
     */
    public String getTotalFeeString() {
        // Formatted to two decimals, so a TotalFee of 12.5 gives 12.50.
        return NumberFormatUtil.formatNum(TotalFee, 2, false);
    }

    /**
     * 显示用的交易金额，如 "12.50元"
     */
    public String getTotalFeeStringDesc() {
        // Locale.CHINA fixes the formatting locale, whatever the device locale is.
        return String.format(Locale.CHINA, "%s元", getTotalFeeString());
    }

    public void parseAppRefund(JSONObject jsonObj) {
        // A null object leaves every field as it was.
        if (jsonObj == null) {
            return;
        }
        this.OutTradeNo = JsonUtils.getString(jsonObj, "OutTradeNo");
        this.SysTraceNo = JsonUtils.getString(jsonObj, "SysTraceNo");
        // optDouble gives 0 when TotalFee is missing or not numeric.
        this.TotalFee = jsonObj.optDouble("TotalFee", 0D);
        this.PayType = JsonUtils.getString(jsonObj, "PayType");
        this.Remark = JsonUtils.getString(jsonObj, "Remark");
        this.CreateTimeString = JsonUtils.getString(jsonObj, "CreateTimeString");
    }
}
