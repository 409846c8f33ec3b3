/*
 * Parses a V2 response whose "Data" array holds refund objects into a list of AppRefund read
 * through getData. The base class calls this only when BizCode is 1.
 */
package com.telvebex.core.domain;

import java.util.ArrayList;
import java.util.List;

import util.JsonUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppRefundRsltV2 extends BaseJsonRsltV2<List<AppRefund>> {

	@Override
	public void parseJsonVal(JSONObject jsonRslt) {
		// Created first, so an absent "Data" array still yields an empty list instead of null.
		data = new ArrayList<AppRefund>();

		JSONArray refundArray = JsonUtils.getJSONArray(jsonRslt, "Data");
		if (refundArray == null) {
			return;
		}

		for (int i = 0; i < refundArray.length(); ++i) {
			AppRefund appRefund = new AppRefund();
			appRefund.parseAppRefund((JSONObject) refundArray.opt(i));
			data.add(appRefund);
		}
	}
}
