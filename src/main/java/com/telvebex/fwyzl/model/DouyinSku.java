/*
 * Product behind a Douyin coupon; market_price is an int in fen.
 */
package com.telvebex.fwyzl.model;

/**
 * 抖音券对应的商品
 */
public class DouyinSku {
    public String title;
    public String third_sku_id;     //商家商品编号
    public int groupon_type;        //1 团餐券
    public int market_price;        //原价(分)
}
