/*
 * Parses the legacy "val" object into a MenuClientSetting. A missing "val" throws JSONException
 * before returnValue is assigned.
 */
package com.telvebex.core.domain;

import org.json.JSONException;
import org.json.JSONObject;

public class MenuClientSettingRslt extends BaseJsonRslt<MenuClientSetting> {

	@Override
	public void parseJsonVal(JSONObject jsonRslt) throws JSONException {
		JSONObject jsonObject = jsonRslt.getJSONObject("val");
		MenuClientSetting setting = new MenuClientSetting();
		// Stored before parsing, so a failure inside parseMenuClientSetting still leaves this
		// instance in returnValue.
		this.returnValue = setting;

		setting.parseMenuClientSetting(jsonObject);
	}
}
