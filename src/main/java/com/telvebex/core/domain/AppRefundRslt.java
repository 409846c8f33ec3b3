/*
 * Parses a legacy-format response whose "val" array holds refund objects. Each element becomes an
 * AppRefund, and the results are collected in returnValue for getReturnValue.
 */
package com.telvebex.core.domain;

import java.util.ArrayList;

import util.JsonUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppRefundRslt extends BaseJsonRslt<ArrayList<AppRefund>> {

	@Override
	public void parseJsonVal(JSONObject jsonRslt) {
		// Created before the lookup, so a missing "val" array leaves an empty list rather than
		// null.
		returnValue = new ArrayList<AppRefund>();

		JSONArray refundArray = JsonUtils.getJSONArray(jsonRslt, "val");
		if (refundArray == null) {
			return;
		}

		for (int i = 0; i < refundArray.length(); ++i) {
			AppRefund appRefund = new AppRefund();
			appRefund.parseAppRefund((JSONObject) refundArray.opt(i));
			returnValue.add(appRefund);
		}
	}
}
