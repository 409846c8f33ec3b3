/*
 * Stores the legacy "val" field, read as a string through JsonUtils.getString, in returnValue.
 */
package com.telvebex.core.domain;

import util.JsonUtils;

import org.json.JSONObject;

public class StrRslt extends BaseJsonRslt<String> {

	@Override
	public void parseJsonVal(JSONObject jsonRslt) {
		this.returnValue = JsonUtils.getString(jsonRslt, "val");
	}
}
