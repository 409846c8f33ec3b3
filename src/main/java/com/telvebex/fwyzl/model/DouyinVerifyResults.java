/*
 * One verified Douyin coupon: its code and the IDs returned for it.
 */
package com.telvebex.fwyzl.model;

/**
 * 抖音券核销结果中的一张券
 */
public class DouyinVerifyResults {
    public String origin_code;
    public String verify_id;
    public String certificate_id;
    public String order_id;
}
