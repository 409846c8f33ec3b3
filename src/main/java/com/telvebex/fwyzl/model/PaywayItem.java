/*
 * Holds one payway's display text, icon, codes and channel type for the cashier desk. It also
 * offers helpers that sort the payway by how the customer pays. getNameWithPayWay adds the online
 * channel letter to the name when one is set. isQrcodePayway and isBarcodePayway test payway
 * against two fixed lists with no shared value, so at most one of them is true for an item.
 */
package com.telvebex.fwyzl.model;

import com.telvebex.core.enums.PayChannelType;
import com.telvebex.core.enums.Payway;

import util.StringUtils;

/**
 * 收银台的一种支付方式
 */
public class PaywayItem {
    private String name;
    private String remark;
    /**
     * Starts as Payway.Unknown, which is in neither list, so a new item is neither a QR code nor a
     * barcode payway. setPayway can still store null, which both checks handle by returning false.
     */
    private Payway payway = Payway.Unknown;
    private int iconResourceId;
    private String payNo;                   //支付编号，如 SCA、WX、LS
    private String thirdPayWay;             //线上支付通道标识，如 G 官方、L 扫呗
    /**
     * Starts as Unknown, so isWxQrcodePayChannelType is false until a channel type is set.
     */
    private PayChannelType payChannelType = PayChannelType.Unknown;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * 名称，带线上支付通道标识时如 "微信扫码(L)"
     */
    public String getNameWithPayWay() {
        // When StringUtils.isNullOrTrimEmpty accepts thirdPayWay, the bare name is returned with
        // no brackets, even if name itself is null.
        if (StringUtils.isNullOrTrimEmpty(thirdPayWay)) {
            return name;
        }
        // String.format prints a null name as the text "null", so name null with thirdPayWay "G"
        // gives "null(G)".
        return String.format("%s(%s)", name, thirdPayWay);
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public Payway getPayway() {
        return payway;
    }

    public void setPayway(Payway payway) {
        this.payway = payway;
    }

    public int getIconResourceId() {
        return iconResourceId;
    }

    public void setIconResourceId(int iconResourceId) {
        this.iconResourceId = iconResourceId;
    }

    public String getPayNo() {
        return payNo;
    }

    public void setPayNo(String payNo) {
        this.payNo = payNo;
    }

    public String getThirdPayWay() {
        return thirdPayWay;
    }

    public void setThirdPayWay(String thirdPayWay) {
        this.thirdPayWay = thirdPayWay;
    }

    public PayChannelType getPayChannelType() {
        return payChannelType;
    }

    public void setPayChannelType(PayChannelType payChannelType) {
        this.payChannelType = payChannelType;
    }

    /**
     * 顾客扫商家二维码的支付方式
     */
    public boolean isQrcodePayway() {
        // Guards the switch, because switching on a null enum throws NullPointerException.
        if (payway == null) {
            return false;
        }
        // Sixteen payways count as customer-scans-merchant. Any payway not listed, Unknown
        // included, falls to false, so a new QR code payway has to be added here to count.
        switch (payway) {
            case AliQrcode:
            case WxQrcode:
            case DlbQrcode:
            case LCSBWxQrcode:
            case LCSBAliQrcode:
            case LeshuaWxQrcode:
            case LeshuaAliQrcode:
            case SxfWxQrcode:
            case SxfAliQrcode:
            case LakalaWxQrcode:
            case LakalaAliQrcode:
            case YseWxQrcode:
            case YseAliQrcode:
            case YufengWxQrcode:
            case PdQrcode:
            case CSRCBankQrcode:
                return true;
            default:
                return false;
        }
    }

    /**
     * 商家扫顾客付款码的支付方式
     */
    public boolean isBarcodePayway() {
        // Same null guard as isQrcodePayway, for the same reason.
        if (payway == null) {
            return false;
        }
        // Ten payways count as merchant-scans-customer; anything else, Unknown included, returns
        // false.
        switch (payway) {
            case AliBarcode:
            case WxBarcode:
            case DlbBarcode:
            case LCSBBarcode:
            case LeshuaBarcode:
            case SxfBarcode:
            case LakalaBarcode:
            case YseBarcode:
            case YufengBarcode:
            case CSRCBankBarcode:
                return true;
            default:
                return false;
        }
    }

    public boolean isWxQrcodePayChannelType() {
        // Looks only at payChannelType and ignores payway, so an item passes with any payway once
        // its channel type is OfficialWx or ThirdWx.
        return payChannelType == PayChannelType.OfficialWx || payChannelType == PayChannelType.ThirdWx;
    }
}
