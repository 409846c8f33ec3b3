/*
 * Common fields of a redeemed group-buy coupon; subclasses add platform details.
 */
package com.telvebex.core.domain.coupon;

/**
 * 已核销的团购券
 */
public class CouponItem {
    public CouponType couponType;
    public String couponCode;               //券码
    public String orderPayUniqueFlowNo;     //对应的支付流水号
}
