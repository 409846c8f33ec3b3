/*
 * A disabled food parsed from JSON.
 */
package com.telvebex.core.domain;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 禁用（停售）的菜品
 */
public class FoodDisable {
    public String FoodNo;
    public String FoodName;

    public void parseFoodDisable(JSONObject jsonObj) throws JSONException {
        // getString throws JSONException when FoodNo is missing, whereas a missing FoodName
        // becomes an empty string.
        this.FoodNo = jsonObj.getString("FoodNo");
        this.FoodName = jsonObj.optString("FoodName", "");
    }
}
