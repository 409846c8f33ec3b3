/*
 * Stores the V2 "Data" field, read as a string through JsonUtils.getString, in data.
 */
package com.telvebex.core.domain;

import util.JsonUtils;

import org.json.JSONObject;

public class StrRsltV2 extends BaseJsonRsltV2<String> {

	@Override
	public void parseJsonVal(JSONObject jsonRslt) {
		this.data = JsonUtils.getString(jsonRslt, "Data");
	}
}
