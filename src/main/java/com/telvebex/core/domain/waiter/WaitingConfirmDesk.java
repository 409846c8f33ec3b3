/*
 * Holds a desk's number and name, filled from a JSON object by parseWaitingConfirmDesk.
 */
package com.telvebex.core.domain.waiter;

import util.JsonUtils;

import org.json.JSONObject;

/**
 * 等待服务员确认的扫码点单桌台
 */
public class WaitingConfirmDesk {
    public String DeskNo;
    public String DeskName;

    public void parseWaitingConfirmDesk(JSONObject jsonObj) {
        // A null object leaves both fields as they were.
        if (jsonObj == null) {
            return;
        }
        this.DeskNo = JsonUtils.getString(jsonObj, "DeskNo");
        this.DeskName = JsonUtils.getString(jsonObj, "DeskName");
    }
}
