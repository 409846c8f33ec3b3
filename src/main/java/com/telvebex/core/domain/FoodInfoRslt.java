/*
 * Parses the legacy "val" object into one FoodInfo. A missing "val" throws JSONException, which
 * the base class records unless code is already 2.
 */
package com.telvebex.core.domain;

import org.json.JSONException;
import org.json.JSONObject;

public class FoodInfoRslt extends BaseJsonRslt<FoodInfo> {
    @Override
    public void parseJsonVal(JSONObject jsonRslt) throws JSONException {

        FoodInfo fullFoodInfo = new FoodInfo();
        fullFoodInfo.parseFullFoodInfo(jsonRslt.getJSONObject("val"));

        this.returnValue = fullFoodInfo;
    }
}
