/*
 * Adds Douyin verification, certificate and order ids, face value and paid amount to CouponItem.
 */
package com.telvebex.core.domain.coupon;

/**
 * 已核销的抖音券
 */
public class DouyinCouponItem extends CouponItem {
    public String verifyId;
    public String certificateId;
    public String orderId;
    public double marketPrice;      //券面值(元)
    public double payAmount;        //用户实付(元)
}
