package com.telvebex.core.domain.coupon;

/**
 * 优惠券适用的商品：PluType A 可用 / B 不可用
 */
public class SaaSCouponPluInfo {
    public String PluNo;
    public String PluType;
}
