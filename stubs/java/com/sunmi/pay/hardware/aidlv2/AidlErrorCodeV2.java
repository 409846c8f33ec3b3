// Stands in for com.sunmi.pay.hardware.aidlv2.AidlErrorCodeV2 (the Sunmi pay hardware SDK): a small
// replacement written from the app's calls. The codes the stand-in card reader answers with.
package com.sunmi.pay.hardware.aidlv2;

public enum AidlErrorCodeV2 {
    UNKNOWN(-1, "未知错误"),
    NO_CARD(-2001, "未检测到卡"),
    CHECK_CARD_TIMEOUT(-2002, "寻卡超时"),
    MIFARE_AUTH_FAILED(-2003, "卡片认证失败");

    private final int code;
    private final String msg;

    AidlErrorCodeV2(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    /** The entry for a code; UNKNOWN for a code not listed. */
    public static AidlErrorCodeV2 valueOf(int code) {
        for (AidlErrorCodeV2 item : values()) {
            if (item.code == code) {
                return item;
            }
        }
        return UNKNOWN;
    }
}
