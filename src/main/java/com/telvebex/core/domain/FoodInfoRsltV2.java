/*
 * Parses the V2 "Data" object into one FoodInfo. A missing "Data" throws JSONException, which the
 * base class turns into bizCode 0.
 */
package com.telvebex.core.domain;

import org.json.JSONException;
import org.json.JSONObject;

public class FoodInfoRsltV2 extends BaseJsonRsltV2<FoodInfo> {
	@Override
	public void parseJsonVal(JSONObject jsonRslt) throws JSONException {

		FoodInfo fullFoodInfo = new FoodInfo();
		fullFoodInfo.parseFullFoodInfo(jsonRslt.getJSONObject("Data"));

		data = fullFoodInfo;
	}
}
