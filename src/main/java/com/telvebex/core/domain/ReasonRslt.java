/*
 * Parses the legacy "val" array into a list of ReasonInfo stored in returnValue.
 */
package com.telvebex.core.domain;

import java.util.ArrayList;

import util.JsonUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReasonRslt extends BaseJsonRslt<ArrayList<ReasonInfo>> {

	@Override
	public void parseJsonVal(JSONObject json) {
		// Created first, so a missing "val" array leaves an empty list rather than null.
		returnValue = new ArrayList<ReasonInfo>();

		JSONArray refundArray = JsonUtils.getJSONArray(json,"val");
		if (refundArray == null) {
			return;
		}

		for (int i = 0; i < refundArray.length(); ++i) {
			ReasonInfo reason = new ReasonInfo();
			reason.parseReasonInfo((JSONObject)refundArray.opt(i));
			returnValue.add(reason);
		}

	}
}
