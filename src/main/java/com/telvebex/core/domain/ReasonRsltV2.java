/*
 * Parses the V2 "Data" array into a list of ReasonInfo read through getData. The base class runs
 * this only when BizCode is 1.
 */
package com.telvebex.core.domain;

import java.util.ArrayList;
import java.util.List;

import util.JsonUtils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * @Class Name:ReasonRsltV2
 * @Function: 版本2的理由类
 */
public class ReasonRsltV2 extends BaseJsonRsltV2<List<ReasonInfo>> {

    @Override
    public void parseJsonVal(JSONObject json) {
        // Created first, so an absent "Data" array gives an empty list rather than null.
        data = new ArrayList<ReasonInfo>();

        JSONArray refundArray = JsonUtils.getJSONArray(json, "Data");
        if (refundArray == null) {
            return;
        }

        for (int i = 0; i < refundArray.length(); ++i) {
            ReasonInfo reason = new ReasonInfo();
            reason.parseReasonInfo((JSONObject) refundArray.opt(i));
            data.add(reason);
        }

    }
}
