/*
 * Holds a store's ordering-client settings read from JSON and answers which online payment channel
 * is configured. parseMenuClientSetting is meant to run first. Until then every flag is false, the
 * channel is 0 and the strings are null, so every channel test returns false unless some
 * OnlinePaywayChannel constant has the value 0. Several settings stay as raw "Y" marker strings
 * with no boolean accessor.
 */
package com.telvebex.core.domain;

import com.telvebex.core.enums.OnlinePaywayChannel;

import util.JsonUtils;

import org.json.JSONObject;

/**
 * 门店的点菜端设置
 */
public class MenuClientSetting {
    public boolean IsSupportFwzlCashPay;        //支持后台现金支付
    public int PaywayChannel;                   //线上支付通道，即 OnlinePaywayChannel 的值
    public boolean IcCardAsMagCard;             //IC卡当磁卡使用(NFC读卡号)
    public String IcCardSaleNeedSmsCode;        //会员卡消费需短信验证 "Y"
    public String Cert;                         //短信验证凭证
    public String DyStorePoiId;                 //抖音门店ID
    public String HaveUnWeightOtBcp;            //有未称重的条码商品 "Y"
    public String KcAutoGenPaiHao;              //快餐自动生成牌号 "Y"

    public boolean isSupportFwzlCashPay() {
        return IsSupportFwzlCashPay;
    }

    public int getPaywayChannel() {
        return PaywayChannel;
    }

    public boolean isIcCardAsMagCard() {
        return IcCardAsMagCard;
    }

    public String getDyStorePoiId() {
        return DyStorePoiId;
    }

    /**
     * Compares the stored integer with the constant's value. If the server sends a number that no
     * constant carries, every is...Channel method returns false.
     */
    private boolean isChannel(OnlinePaywayChannel channel) {
        return PaywayChannel == channel.getValue();
    }

    public boolean isWxAliChannel() {
        return isChannel(OnlinePaywayChannel.WxAli);
    }

    public boolean isDlbChannel() {
        return isChannel(OnlinePaywayChannel.Dlb);
    }

    public boolean isSaobeiChannel() {
        return isChannel(OnlinePaywayChannel.Saobei);
    }

    public boolean isLeshuaChannel() {
        return isChannel(OnlinePaywayChannel.Leshua);
    }

    public boolean isSxfChannel() {
        return isChannel(OnlinePaywayChannel.Sxf);
    }

    public boolean isPangdingChannel() {
        return isChannel(OnlinePaywayChannel.Pangding);
    }

    public boolean isCSRCBankChannel() {
        return isChannel(OnlinePaywayChannel.CSRCBank);
    }

    public boolean isLakalaChannel() {
        return isChannel(OnlinePaywayChannel.Lakala);
    }

    public boolean isYseChannel() {
        return isChannel(OnlinePaywayChannel.Yse);
    }

    public boolean isYufengChannel() {
        return isChannel(OnlinePaywayChannel.Yufeng);
    }

    /**
     * Each key overwrites its field, so reparsing does not keep stale values. A missing boolean
     * becomes false and a missing channel becomes 0. A null object leaves the current settings
     * untouched.
     */
    public void parseMenuClientSetting(JSONObject jsonObj) {
        if (jsonObj == null) {
            return;
        }
        this.IsSupportFwzlCashPay = jsonObj.optBoolean("IsSupportFwzlCashPay", false);
        this.PaywayChannel = JsonUtils.getInt(jsonObj, "PaywayChannel", 0);
        this.IcCardAsMagCard = jsonObj.optBoolean("IcCardAsMagCard", false);
        // No method here turns these "Y" markers into booleans, so they are kept as the strings
        // the server sent.
        this.IcCardSaleNeedSmsCode = JsonUtils.getString(jsonObj, "IcCardSaleNeedSmsCode");
        this.Cert = JsonUtils.getString(jsonObj, "Cert");
        this.DyStorePoiId = JsonUtils.getString(jsonObj, "DyStorePoiId");
        this.HaveUnWeightOtBcp = JsonUtils.getString(jsonObj, "HaveUnWeightOtBcp");
        this.KcAutoGenPaiHao = JsonUtils.getString(jsonObj, "KcAutoGenPaiHao");
    }
}
