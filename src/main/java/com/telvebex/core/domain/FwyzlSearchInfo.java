/*
 * Holds four string fields copied by parseFwyzlSearchInfo from the same-named keys of a JSON
 * object.
 */
package com.telvebex.core.domain;

import util.JsonUtils;

import org.json.JSONObject;

public class FwyzlSearchInfo {
    public String MbNo;

    public String MbName;

    public String Mobile;

    public String CardID;

    public void parseFwyzlSearchInfo( JSONObject jsonObj ){
        // A null object leaves every field unchanged, which means null on a fresh instance.
        if (jsonObj == null) {
            return;
        }
        this.MbNo = JsonUtils.getString(jsonObj, "MbNo");
        this.MbName = JsonUtils.getString(jsonObj, "MbName");
        this.Mobile = JsonUtils.getString(jsonObj, "Mobile");
        this.CardID = JsonUtils.getString(jsonObj, "CardID");
    }
}
