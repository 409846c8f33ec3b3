package com.telvebex.fwyzl.model;

import com.telvebex.core.domain.CateWithFood;

import java.util.List;

/**
 * 当前订单满足满赠条件时可选的礼品数据
 */
public class FoodGiftData {
    //达到赠送条件的份数
    public int GiftNum;
    //是否可以不经选择直接加入购物车
    public boolean CanAutoAddToShoppingcart;
    //礼品分类及礼品菜品
    public List<CateWithFood> CatesWithFoods;
    //所用的满赠方案
    public MarketingGiftListItem MarketingGiftInfo;
}
