/*
 * Adds two string fields, card type and sale way, to a FwyzlSearchInfo result.
 */
package com.telvebex.core.domain;

/**
 * 会员卡查询结果：会员信息加卡类型、售卡方式
 */
public class FwyzlSearchCardInfo extends FwyzlSearchInfo {
    public String CardType;

    public String SellWay;
}
