/*
 * Parses a "Data" array into a list of FwyzlSearchInfo. It extends BaseJsonRsltV2, so it reads
 * "BizCode" and "Message" and runs only when BizCode is 1.
 */
package com.telvebex.core.domain;

import java.util.ArrayList;
import java.util.List;

import util.JsonUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class FwyzlSearchInfoRslt extends BaseJsonRsltV2<List<FwyzlSearchInfo>> {

    @Override
    public void parseJsonVal(JSONObject jsonRslt) {
        // Created first, so an absent "Data" array yields an empty list rather than null.
        data = new ArrayList<FwyzlSearchInfo>();

        JSONArray memberListArray = JsonUtils.getJSONArray(jsonRslt, "Data");
        if (memberListArray == null) {
            return;
        }

        for (int i = 0; i < memberListArray.length(); ++i) {
            FwyzlSearchInfo qs = new FwyzlSearchInfo();
            qs.parseFwyzlSearchInfo( (JSONObject)memberListArray.opt(i) );
            data.add(qs);
        }
    }
}
