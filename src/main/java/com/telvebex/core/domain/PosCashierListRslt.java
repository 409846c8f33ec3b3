/*
 * Parses a V2 "Data" array into a list of PosCashier filled by parseCashierInfo. Because it
 * extends the V2 base, it runs only when BizCode is 1.
 */
package com.telvebex.core.domain;

import java.util.ArrayList;
import java.util.List;

import util.JsonUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class PosCashierListRslt extends BaseJsonRsltV2<List<PosCashier>> {

	@Override
	public void parseJsonVal(JSONObject jsonRslt) {
		// Created first, so an absent array yields an empty list rather than null.
		data = new ArrayList<PosCashier>();

		JSONArray cashierListArray = JsonUtils.getJSONArray(jsonRslt, "Data");
		if (cashierListArray == null) {
			return;
		}

		for (int i = 0; i < cashierListArray.length(); ++i) {
			PosCashier cashierInfo = new PosCashier();
			cashierInfo.parseCashierInfo((JSONObject) cashierListArray.opt(i));
			data.add(cashierInfo);
		}
	}
}
