/*
 * Carries one reason's number and name, read from a JSON object by parseReasonInfo.
 */
package com.telvebex.core.domain;

import util.JsonUtils;

import org.json.JSONObject;

/**
 * 退菜等操作的原因
 */
public class ReasonInfo {
    public String ReasonNo;
    public String ReasonName;

    public void parseReasonInfo(JSONObject jsonObj) {
        // A null object leaves both fields as they were instead of failing.
        if (jsonObj == null) {
            return;
        }
        this.ReasonNo = JsonUtils.getString(jsonObj, "ReasonNo");
        this.ReasonName = JsonUtils.getString(jsonObj, "ReasonName");
    }
}
