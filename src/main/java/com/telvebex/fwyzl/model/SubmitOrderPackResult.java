/*
 * Submit order pack result; AddScore is a double, so fractional points are kept.
 */
package com.telvebex.fwyzl.model;

/**
 * 提交订单包的返回
 */
public class SubmitOrderPackResult {
    public double AddScore;         //本次新增积分
}
