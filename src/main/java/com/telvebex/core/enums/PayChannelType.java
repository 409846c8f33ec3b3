/*
 * Enum of online payment channel kinds, each with a fixed integer code returned by getValue.
 */
package com.telvebex.core.enums;

/**
 * 线上支付通道类型，决定扫码/条码界面的样式
 */
public enum PayChannelType {
    Unknown(0),         //非线上支付
    OfficialWx(1),      //官方微信
    OfficialAli(2),     //官方支付宝
    ThirdWx(3),         //第三方微信
    ThirdAli(4),        //第三方支付宝
    ThirdMix(5);        //第三方聚合(微信+支付宝)

    /**
     * The codes are given explicitly, so reordering the constants does not change them.
     */
    private final int value;

    PayChannelType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
