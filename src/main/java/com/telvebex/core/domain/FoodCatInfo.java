/*
 * The category a food belongs to, as built from the food's CurrCate fields.
 */
package com.telvebex.core.domain;

import util.StringUtils;

/**
 * 菜品所属的分类信息
 */
public class FoodCatInfo {
    public String CatNo;
    public String CatName;
    //分类排序
    public int ClientIndex;

    //同一分类编号视为同一分类
    public String getCompareSignature() {
        // A null CatNo becomes an empty string, so a null number and an empty one compare equal.
        return StringUtils.notNullString(CatNo);
    }
}
