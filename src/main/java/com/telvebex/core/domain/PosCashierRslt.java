/*
 * Parses the legacy "val" object into one PosCashier. A missing "val" throws before returnValue is
 * assigned.
 */
package com.telvebex.core.domain;

import org.json.JSONException;
import org.json.JSONObject;

public class PosCashierRslt extends BaseJsonRslt<PosCashier> {

	@Override
	public void parseJsonVal(JSONObject jsonRslt) throws JSONException {

		JSONObject jsonCashier = jsonRslt.getJSONObject("val");

		PosCashier cashier = new PosCashier();
		this.returnValue = cashier;

		cashier.parseCashierInfo(jsonCashier);
	}
}
