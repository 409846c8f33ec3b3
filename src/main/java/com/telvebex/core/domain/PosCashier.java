/*
 * Holds a cashier's identity, permission flags and discount limits, read from JSON. The has...Auth
 * checks compare with "Y" exactly, so null, a lowercase "y" or any other value means the
 * permission is denied. getDiscAmt exposes the lowest allowed discount percentage, and
 * getSpDiscAmt turns the allowance cap into an amount for a given bill.
 */
package com.telvebex.core.domain;

import util.JsonUtils;

import org.json.JSONObject;

/**
 * 收银员（点菜员）信息与权限。权限标志为 "Y" 时有该权限。
 */
public class PosCashier {
    public String CashierId;
    public String CashierName;
    public String CashierPass;

    public String PayBillAuth;                  //结账
    public String BillDiscountAuth;             //整单折扣
    public String ZengSongAuth;                 //赠送
    public String SetBuChuAuth;                 //设置补出
    public String CashRegisterReportAuth;       //查看收银统计

    /**
     * 最低折扣(百分比)：100 不能打折，0 不限
     */
    public double DiscAmt = 100D;

    /**
     * 最大折让金额：0 不能折让，小于 0 不限
     */
    public double SpDiscAmt;

    public boolean hasPayBillAuth() {
        return "Y".equals(PayBillAuth);
    }

    public boolean hasBillDiscountAuth() {
        return "Y".equals(BillDiscountAuth);
    }

    public boolean hasZengSongAuth() {
        return "Y".equals(ZengSongAuth);
    }

    public boolean hasSetBuChuAuth() {
        return "Y".equals(SetBuChuAuth);
    }

    public boolean hasCheckCashRegisterReportAuth() {
        return "Y".equals(CashRegisterReportAuth);
    }

    public double getDiscAmt() {
        return DiscAmt;
    }

    /**
     * 该笔账单可折让的最大金额；不限额时为整单金额 totalPay
     */
    public double getSpDiscAmt(double totalPay) {
        // A negative setting means no cap, so the whole bill becomes the limit. For example, -1
        // with totalPay 85.5 returns 85.5, and 0 returns 0, which forbids any allowance. A setting
        // of 20 returns 20 even if the bill is smaller.
        if (SpDiscAmt < 0) {
            return totalPay;
        }
        return SpDiscAmt;
    }

    public void parseCashierInfo(JSONObject jsonObj) {
        if (jsonObj == null) {
            return;
        }
        this.CashierId = JsonUtils.getString(jsonObj, "CashierId");
        this.CashierName = JsonUtils.getString(jsonObj, "CashierName");
        this.CashierPass = JsonUtils.getString(jsonObj, "CashierPass");
        this.PayBillAuth = JsonUtils.getString(jsonObj, "PayBillAuth");
        this.BillDiscountAuth = JsonUtils.getString(jsonObj, "BillDiscountAuth");
        this.ZengSongAuth = JsonUtils.getString(jsonObj, "ZengSongAuth");
        this.SetBuChuAuth = JsonUtils.getString(jsonObj, "SetBuChuAuth");
        this.CashRegisterReportAuth = JsonUtils.getString(jsonObj, "CashRegisterReportAuth");
        // Defaults to 100 when the key is absent, the same as the field initializer, so a reply
        // without the key means no discounting rather than no limit. SpDiscAmt also defaults to 0,
        // which means no allowance. A null object leaves the earlier values, including the initial
        // 100.
        this.DiscAmt = jsonObj.optDouble("DiscAmt", 100D);
        this.SpDiscAmt = jsonObj.optDouble("SpDiscAmt", 0D);
    }
}
