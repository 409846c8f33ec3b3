/*
 * Gift promotion data: the gift schemes and the product groups they count.
 */
package com.telvebex.fwyzl.model;

import java.util.List;

/**
 * 满赠促销的礼品方案及商品分组
 */
public class MarketingGiftFoodInfo {
    public List<MarketingGiftListItem> GiftList;
    public List<MarketingGiftGroup> GroupList;
}
