package com.telvebex.core.enums;

/**
 * 线上支付通道，值即菜单设置(MenuClientSetting.PaywayChannel)中的序号
 */
public enum OnlinePaywayChannel {
    None(0),        //未开通线上支付
    WxAli(1),       //官方微信/支付宝
    Dlb(2),         //哆啦宝
    Saobei(3),      //利楚扫呗
    Leshua(4),      //乐刷
    Sxf(5),         //随行付
    Pangding(6),    //庞丁
    CSRCBank(7),    //常熟农商行
    Lakala(8),      //拉卡拉
    Yse(9),         //银盛
    Yufeng(10);     //御风

    private final int value;

    OnlinePaywayChannel(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
