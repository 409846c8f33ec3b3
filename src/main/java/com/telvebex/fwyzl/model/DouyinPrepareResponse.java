/*
 * Response of the Douyin coupon prepare call: a verify_token and its certificates. Each
 * certificate has a SKU and an amount. The certificates list starts empty rather than null when
 * the object is built in code.
 */
package com.telvebex.fwyzl.model;

import java.util.ArrayList;
import java.util.List;

/**
 * 抖音券验券准备的返回
 */
public class DouyinPrepareResponse {
    public Data data;

    public static class Data {
        public String verify_token;
        public List<Certificate> certificates = new ArrayList<>();
    }

    public static class Certificate {
        public String encrypted_code;
        public DouyinSku sku;
        public DouyinAmount amount;
        public DouyinTimeCardInfo time_card;    //非次卡为 null
    }
}
