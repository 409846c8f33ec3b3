/*
 * Enum of checkout payment methods: cash and custom types, rounding-off, card terminals, member
 * cards, coupons, and per-provider QR-code and barcode online payments.
 */
package com.telvebex.core.enums;

/**
 * 收银台的支付方式
 */
public enum Payway {
    /**
     * No constant carries an explicit code, so anything that relies on ordinal() or on a stored
     * name changes if constants are reordered or renamed.
     */
    Unknown,
    Cash,                   //现金
    FwyzlCash,              //后台自定义的其他支付方式
    Moling,                 //抹零
    YinLianCard,            //银联卡(拉卡拉设备)
    XindaluYinLianCard,     //银联卡(新大陆设备)
    LakalaScan,             //拉卡拉扫码
    YcIcCard,               //IC卡(NFC)
    YccySaaSCard,           //SaaS会员卡
    YccyCSWxCard,           //收银微信会员卡
    SearchSaaSCard,         //查询SaaS会员卡
    SaasCoupon,             //SaaS优惠券
    MeituanCoupon,          //美团券
    DouyinCoupon,           //抖音券
    AliQrcode,
    AliBarcode,
    WxQrcode,
    WxBarcode,
    DlbQrcode,
    DlbBarcode,
    LCSBWxQrcode,
    LCSBAliQrcode,
    LCSBBarcode,
    LeshuaWxQrcode,
    LeshuaAliQrcode,
    LeshuaBarcode,
    SxfWxQrcode,
    SxfAliQrcode,
    SxfBarcode,
    LakalaWxQrcode,
    LakalaAliQrcode,
    LakalaBarcode,
    YseWxQrcode,
    YseAliQrcode,
    YseBarcode,
    YufengWxQrcode,
    YufengBarcode,
    PdQrcode,
    CSRCBankQrcode,
    CSRCBankBarcode
}
