/*
 * Parses a V2 "Data" array of categories, each with a nested "FoodList" array, into a list of
 * CateWithFood holding FoodInfo items. The base class runs this only when BizCode is 1.
 */
package com.telvebex.core.domain;

import java.util.ArrayList;
import java.util.List;

import util.JsonUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class CatWithFoodListRsltV2 extends BaseJsonRsltV2<List<CateWithFood>> {

	@Override
	public void parseJsonVal(JSONObject jsonRslt) {
		data = new ArrayList<CateWithFood>();

		JSONArray catWithFoodListArray = JsonUtils.getJSONArray(jsonRslt, "Data");
		if (catWithFoodListArray == null) {
			return;
		}

		for (int i = 0; i < catWithFoodListArray.length(); ++i) {
			CateWithFood catWithFood = new CateWithFood();
			// Added before parsing, so the list order matches the array order.
			data.add(catWithFood);

			JSONObject jsonCatWithFood = (JSONObject) catWithFoodListArray.opt(i);
			catWithFood.parseCateWithFood(jsonCatWithFood);

			ArrayList<FoodInfo> foodList = new ArrayList<>();
			// setFoodList is called for every category, including those whose "FoodList" key is
			// absent.
			catWithFood.setFoodList(foodList);

			JSONArray foodListArray = JsonUtils.getJSONArray(jsonCatWithFood, "FoodList");
			// A category lacking "FoodList" is kept, with no items added.
			if (foodListArray != null) {
				for (int j = 0; j < foodListArray.length(); ++j) {
					FoodInfo fullFoodInfo = new FoodInfo();
					fullFoodInfo.parseFullFoodInfo((JSONObject) foodListArray.opt(j));
					foodList.add(fullFoodInfo);
				}
			}
		}
	}
}
