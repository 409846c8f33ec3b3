/*
 * Holds one payment line of an order with every value as a string, and turns it into a
 * self-closing XML Data element for the order packet. Each field becomes one attribute, written in
 * a fixed order, with its value passed through StringUtils.escapeXml.
 */
package com.telvebex.core.domain;

import util.StringUtils;

/**
 * 订单的一条付款信息（送单包的OrderPay明细，也以JSON提交到云端）
 */
public class OrderPay {
    public String PayNo;
    public String PayAmt;
    //券的购买价
    public String BuyPrice;
    //券抵扣的商品及其在订单中的序号
    public String FoodNo;
    public String ItemSeq;
    public String ChangeAmt;
    public String PayCardNo;
    public String DiscAmt;
    public String PayMbName;
    public String PayMbMobile;
    public String PayMbLeftAmt;
    public String PayMbLeftScore;
    //外部支付流水号
    public String OutFlowNo;
    public String PayRemark;

    //生成送单包中的一条付款明细，例如 <Data PayNo="DY" PayAmt="50.00" ... />
    public String formatToXmlOrderPayData() {
        StringBuilder sb = new StringBuilder();
        sb.append("<Data");
        appendAttr(sb, "PayNo", PayNo);
        appendAttr(sb, "PayAmt", PayAmt);
        appendAttr(sb, "BuyPrice", BuyPrice);
        appendAttr(sb, "FoodNo", FoodNo);
        appendAttr(sb, "ItemSeq", ItemSeq);
        appendAttr(sb, "ChangeAmt", ChangeAmt);
        appendAttr(sb, "PayCardNo", PayCardNo);
        appendAttr(sb, "DiscAmt", DiscAmt);
        appendAttr(sb, "PayMbName", PayMbName);
        appendAttr(sb, "PayMbMobile", PayMbMobile);
        appendAttr(sb, "PayMbLeftAmt", PayMbLeftAmt);
        appendAttr(sb, "PayMbLeftScore", PayMbLeftScore);
        appendAttr(sb, "OutFlowNo", OutFlowNo);
        appendAttr(sb, "PayRemark", PayRemark);
        sb.append(" />");
        return sb.toString();
    }

    /**
     * Writes a leading space, then name="value". Escaping keeps a quote or angle bracket in a
     * name, remark or flow number from ending the attribute early and breaking the element.
     */
    private static void appendAttr(StringBuilder sb, String name, String value) {
        sb.append(' ').append(name).append("=\"").append(StringUtils.escapeXml(value)).append('"');
    }
}
