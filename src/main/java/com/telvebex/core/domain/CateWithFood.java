/*
 * Holds a menu category. The No and Name fields are parsed from JSON, and the caller attaches the
 * category's foods separately.
 */
package com.telvebex.core.domain;

import org.json.JSONObject;

import java.util.ArrayList;

import util.JsonUtils;

/**
 * 菜单分类及其菜品列表
 */
public class CateWithFood {
    public String No;
    public String Name;
    //是否大类
    public boolean isBigCate;
    public ArrayList<FoodInfo> FoodList;

    public void setFoodList(ArrayList<FoodInfo> foodList) {
        this.FoodList = foodList;
    }

    //解析分类自身的数据，菜品列表由调用者设置
    public void parseCateWithFood(JSONObject jsonObj) {
        if (jsonObj == null) return;

        this.No = JsonUtils.getString(jsonObj, "No");
        this.Name = JsonUtils.getString(jsonObj, "Name");
        // isBigCate becomes false when the key is missing. A null object leaves all fields
        // unchanged.
        this.isBigCate = jsonObj.optBoolean("isBigCate", false);
    }
}
