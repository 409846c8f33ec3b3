/*
 * Parses a V2 "Data" array of disabled-food entries into a list of FoodDisable read through
 * getData. It uses the strict org.json getters rather than JsonUtils, so a missing "Data" key
 * throws JSONException. The base class then sets bizCode to 0 and message to the data-parse
 * failure text.
 */
package com.telvebex.core.domain;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FoodDisableRsltV2 extends BaseJsonRsltV2<List<FoodDisable>> {

	/**
	 * 解析禁用食物列表<br>
	 * @throws org.json.JSONException
	 */
	private List<FoodDisable> parseList(JSONArray jsonFoodDisableList) throws JSONException {
		List<FoodDisable> foodDisableList = new ArrayList<FoodDisable>();
		if (jsonFoodDisableList == null) {
			return foodDisableList;
		}
		for (int i = 0; i < jsonFoodDisableList.length(); ++i) {
			FoodDisable foodDisable = new FoodDisable();
			foodDisable.parseFoodDisable((JSONObject) jsonFoodDisableList.get(i));
			foodDisableList.add(foodDisable);
		}
		return foodDisableList;
	}

	@Override
	public void parseJsonVal(JSONObject jsonRslt) throws JSONException {

		JSONArray jsonFoodDisableList = jsonRslt.getJSONArray("Data");
		this.data = this.parseList(jsonFoodDisableList);
	}
}
