/*
 * Builds a list of WaitingConfirmDesk objects from the "Data" array of a JSON response, parsing
 * each element with its own parseWaitingConfirmDesk.
 */
package com.telvebex.core.domain.waiter;

import com.telvebex.core.domain.BaseJsonRsltV2;

import java.util.ArrayList;
import java.util.List;

import util.JsonUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class WaitingConfirmDeskRsltV2 extends BaseJsonRsltV2<List<WaitingConfirmDesk>> {

    @Override
    public void parseJsonVal(JSONObject jobj) {
        // data is reset first, so a missing "Data" array leaves an empty list rather than null or
        // items from an earlier parse.
        data = new ArrayList<>();
        JSONArray jarr = JsonUtils.getJSONArray(jobj, "Data");
        if (jarr == null) {
            return;
        }
        for (int i = 0; i < jarr.length(); ++i) {
            WaitingConfirmDesk waitingConfirmDesk = new WaitingConfirmDesk();
            waitingConfirmDesk.parseWaitingConfirmDesk((JSONObject) jarr.opt(i));
            data.add(waitingConfirmDesk);
        }
    }
}
