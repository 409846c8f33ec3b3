/*
 * Amount of a Douyin coupon, with coupon_pay_amount as an int count of fen.
 */
package com.telvebex.fwyzl.model;

/**
 * 抖音券金额
 */
public class DouyinAmount {
    public int coupon_pay_amount;   //用户实付(分)
}
