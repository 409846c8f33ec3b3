/*
 * The two platforms a redeemed group-buy coupon can come from.
 */
package com.telvebex.core.domain.coupon;

/**
 * 团购券来源
 */
public enum CouponType {
    Meituan,
    Douyin
}
