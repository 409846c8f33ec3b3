/*
 * Fills a member card record from the JSON object returned by a card query or a charge.
 */
package com.telvebex.core.domain;

import util.JsonUtils;

import org.json.JSONObject;

/**
 * 会员卡信息（查询或消费后返回）
 */
public class FwyzlPosMbCard {
    public String CardID;
    public String MbNo;
    public String MbName;
    public String MbMobile;
    public double CardCurrAmt;          //卡内余额
    public double CardCurrScore;        //卡内积分
    public double CardCostAmt;          //本次消费金额
    public double AddScore2;            //本次新增积分

    /**
     * A null object leaves every field as it was. A numeric key that is missing or not a number
     * reads as 0, so a partial reply shows a zero balance instead of failing. String keys go
     * through JsonUtils.
     */
    public void parseFwyzlPosMbCard(JSONObject jsonObj) {
        if (jsonObj == null) {
            return;
        }
        this.CardID = JsonUtils.getString(jsonObj, "CardID");
        this.MbNo = JsonUtils.getString(jsonObj, "MbNo");
        this.MbName = JsonUtils.getString(jsonObj, "MbName");
        this.MbMobile = JsonUtils.getString(jsonObj, "MbMobile");
        this.CardCurrAmt = jsonObj.optDouble("CardCurrAmt", 0D);
        this.CardCurrScore = jsonObj.optDouble("CardCurrScore", 0D);
        this.CardCostAmt = jsonObj.optDouble("CardCostAmt", 0D);
        this.AddScore2 = jsonObj.optDouble("AddScore2", 0D);
    }
}
