/*
 * A product group used by gift conditions, given as product numbers.
 */
package com.telvebex.fwyzl.model;

import java.util.List;

/**
 * 满赠促销中参与统计的商品分组
 */
public class MarketingGiftGroup {
    public String GroupNo;
    //分组中的商品编号
    public List<String> PluList;
}
