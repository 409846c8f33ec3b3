/*
 * Turns the member-card payment reply text into a response object. parseResponse never throws: it
 * falls back to a failed result when parsing fails.
 */
package com.telvebex.core.domain;

import util.JsonUtils;
import util.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 收银接口会员卡支付的返回：{"code":1,"msg":"...","val":"流水号|..."}，code 为 1 时成功
 */
public class YccyPayResponse {

    private int resultCode;
    private String resultMsg;
    private String resultVal;

    public static YccyPayResponse parseResponse(String data) {
        YccyPayResponse response = new YccyPayResponse();
        try {
            JSONObject json = new JSONObject(data);
            response.resultCode = JsonUtils.getInt(json, "code", 0);
            response.resultMsg = JsonUtils.getString(json, "msg");
            response.resultVal = JsonUtils.getString(json, "val");
        } catch (JSONException | NullPointerException e) {
            response.resultCode = 0;
            response.resultMsg = "解析失败";
            response.resultVal = StringUtils.emptyString();
        }
        return response;
    }

    public boolean isSuccess() {
        // Only code 1 counts as success; a reply without "code" is read as 0.
        return 1 == resultCode;
    }

    public String getResultMsg() {
        return resultMsg;
    }

    /**
     * 不会为 null
     */
    public String getResultVal() {
        return resultVal;
    }
}
