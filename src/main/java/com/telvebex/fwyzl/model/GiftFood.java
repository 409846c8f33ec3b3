/*
 * One gift of a gift scheme: product and size codes and names, the quantity per portion as a
 * double, and a locally filled menu item.
 */
package com.telvebex.fwyzl.model;

import com.telvebex.core.domain.FoodInfo;

/**
 * 满赠方案中的一个礼品
 */
public class GiftFood {
    //礼品分组
    public String GrpID;
    public String ProductNo;
    public String ProductName;
    public String ItemSizeNo;
    public String ItemSizeName;
    //每份赠送的数量
    public double SoldQty;
    //对应的菜单菜品（本地填充）
    public FoodInfo RelatedFoodInfo;
}
