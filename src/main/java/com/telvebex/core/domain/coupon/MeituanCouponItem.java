/*
 * Adds the Meituan deal title, face value and sale price to CouponItem.
 */
package com.telvebex.core.domain.coupon;

/**
 * 已核销的美团券
 */
public class MeituanCouponItem extends CouponItem {
    public String dealTitle;
    public double dealValue;        //券面值(元)
    public double dealPrice;        //售价(元)
}
