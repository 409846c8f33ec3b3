/*
 * Parses the V2 "Data" object into one PosCashier. A missing "Data" throws before data is
 * assigned.
 */
package com.telvebex.core.domain;

import org.json.JSONException;
import org.json.JSONObject;

public class PosCashierRsltV2 extends BaseJsonRsltV2<PosCashier> {

	@Override
	public void parseJsonVal(JSONObject jsonRslt) throws JSONException {

		JSONObject jsonCashier = jsonRslt.getJSONObject("Data");

		PosCashier cashier = new PosCashier();
		this.data = cashier;

		cashier.parseCashierInfo(jsonCashier);
	}
}
