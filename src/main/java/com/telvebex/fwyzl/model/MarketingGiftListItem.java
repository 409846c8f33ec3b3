/*
 * A gift scheme. Its condition sets a threshold, and GiftFoodList nests two levels: the outer list
 * holds gift groups, and each inner list holds that group's GiftFood entries.
 */
package com.telvebex.fwyzl.model;

import java.util.List;

/**
 * 一个满赠方案：赠送条件及按分组排列的礼品
 */
public class MarketingGiftListItem {
    public GiftCondition GiftCondition;
    public List<List<GiftFood>> GiftFoodList;

    public static class GiftCondition {
        //促销单号
        public String PmSheetNo;
        //适用的商品分组编号
        public String DtlPluNo;
        //A按金额，Q按数量
        public String SpStyle;
        //满足条件的金额或数量
        public double SaleQty;
    }
}
