/*
 * Meituan coupon consume response: deal title, value and the consumed codes.
 */
package com.telvebex.fwyzl.model;

import java.util.List;

/**
 * 美团券核销的返回
 */
public class MeituanCouponConsume {
    public String dealTitle;
    public double dealValue;
    public List<String> couponCodes;
}
