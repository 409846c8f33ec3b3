/*
 * Meituan coupon prepare response: the deal title, its value and price in yuan as doubles, how
 * many coupons may and must be consumed, and the shop's product number.
 */
package com.telvebex.fwyzl.model;

/**
 * 美团券验券准备的返回
 */
public class MeituanCouponPrepare {
    public String dealTitle;
    public double dealValue;        //券面值(元)
    public double dealPrice;        //售价(元)
    public int count;               //可核销张数
    public int minConsume;          //最少核销张数
    public boolean vourcher;        //代金券
    public String thirdProductId;   //商家商品编号
}
