/*
 * Douyin coupon verify response; data wraps the list of verify results.
 */
package com.telvebex.fwyzl.model;

import java.util.List;

/**
 * 抖音券核销的返回
 */
public class DouyinVerifyResponse {
    public Data data;

    public static class Data {
        public List<DouyinVerifyResults> verify_results;
    }
}
