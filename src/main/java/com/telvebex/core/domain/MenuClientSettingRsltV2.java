/*
 * Parses the V2 "Data" object into a MenuClientSetting. A missing "Data" throws JSONException
 * before data is assigned.
 */
package com.telvebex.core.domain;

import org.json.JSONException;
import org.json.JSONObject;

public class MenuClientSettingRsltV2 extends BaseJsonRsltV2<MenuClientSetting> {

	@Override
	public void parseJsonVal(JSONObject jsonRslt) throws JSONException {
		JSONObject jsonObject = jsonRslt.getJSONObject("Data");
		MenuClientSetting setting = new MenuClientSetting();
		// Stored before parsing, so a failure inside parseMenuClientSetting still leaves this
		// instance in data.
		this.data = setting;

		setting.parseMenuClientSetting(jsonObject);
	}
}
