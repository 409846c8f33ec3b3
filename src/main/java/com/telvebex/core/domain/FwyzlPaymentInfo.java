/*
 * Plain holder of one extra payment method: its code, name and remark.
 */
package com.telvebex.core.domain;

/**
 * 后台设置的其他支付方式
 */
public class FwyzlPaymentInfo {
    public String PayNo;
    public String PayName;
    public String Remark;
}
