package com.telvebex.fwyzl.config;

import android.content.Context;
import android.content.SharedPreferences;

import util.JsonUtil;
import util.StringUtils;

/**
 * The app's persisted settings, kept as one JSON value in SharedPreferences. The numeric codes
 * are those SettingListChooseActivity offers.
 */
public class AppConfig {

    private static final String PrefsName = "fwyzl_app_config";
    private static final String KeyAppConfig = "AppConfig";

    // Device types (list 10)
    private static final int DeviceMobile = 1;
    private static final int DeviceLakala = 2;
    private static final int DeviceShangMi = 3;
    private static final int DeviceShangMiFinance = 31;
    private static final int DeviceIPos = 4;
    private static final int DeviceXindalu = 5;
    private static final int DeviceShangrui = 6;

    // Pay ways chosen on PayManualActivity; also the scanner's request code there
    private static final int PaywayWx = 7001;
    private static final int PaywayAli = 7002;
    private static final int PaywayCash = 7003;
    private static final int PaywayICCard = 7004;
    private static final int PaywaySaaSCard = 7005;
    private static final int PaywayCitiaoCard = 7006;

    /** Shop-server and cloud-service addresses; empty means the network layer's fallback. */
    public String ServerUrl = "";
    public String CloudServerUrl = "";

    /** The shop's dongle number and password, sent with every command. */
    public String DogNo = "";
    public String DogPwd = "";

    /** Remembered login. */
    public String Account = "";
    public String Password = "";
    public boolean RememberAccAndPwd = false;

    public boolean ReadPrivacyPolicy = false;
    public String AvatarUri = "";

    /** 1 mobile, 2 Lakala, 3 ShangMi, 31 ShangMi finance, 4 iPos, 5 Xindalu, 6 Shangrui; 0 unset. */
    public int DeviceType = 0;
    /** 0 local (built-in or Bluetooth) printer, 1 net printer, 2 no printer. */
    public int PrintMode = 2;
    public String NetPrinterName = "";
    /** Order pack printing: "N" none, "Y" whole table bill, "C" this order only. */
    public String OrderPackPrint = "N";
    public int PrtBillCount = 1;
    public int PrtTailBlankLines = 1;

    /** 0 none, 1 Lakala, 2 yccy (only used on Lakala devices). */
    public int PayType = 0;
    /** 0 default, 1 fen, 2 jiao. */
    public int MolingMode = 0;
    /** 0 download food pictures, 1 not. */
    public int DownFoodPic = 0;
    /** 0 NFC supported, 1 not. */
    public int SupportNFC = 0;
    /** 1 pay steps supported, 0 not. */
    public int SupportPayStep = 1;
    public boolean ForceInputCustomNumWhenOpenDesk = false;

    /** 0 JiuLou (restaurant), 1 KuaiCan (fast food), 3 ShouKuan (cashier). */
    public int TableManagerMode = 0;
    public boolean KuaiCanQuickConfirmAndPay = false;
    public boolean JiuLouQuickConfirmAndPay = false;
    /** 0 old POS client, 1 new POS client. */
    public int ClientVer = 0;

    /** ShouKuan mode: the food sold on a manual payment, and the pay way last used. */
    public String PayManualFoodNo = "";
    public int PayManualUsedPayway = 0;

    /**
     * The saved settings, or the defaults when none are saved or they cannot be read.
     */
    public static AppConfig loadAppConfig(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PrefsName, Context.MODE_PRIVATE);
        String json = prefs.getString(KeyAppConfig, null);
        if (!StringUtils.isNullOrTrimEmpty(json)) {
            try {
                AppConfig config = JsonUtil.fromJson(json, AppConfig.class);
                if (config != null) {
                    return config;
                }
            } catch (RuntimeException e) {
                // unreadable: start from the defaults
            }
        }
        return new AppConfig();
    }

    public void saveAppConfig(Context context) {
        context.getSharedPreferences(PrefsName, Context.MODE_PRIVATE).edit()
                .putString(KeyAppConfig, JsonUtil.toJson(this))
                .commit();
    }

    // Device type

    public boolean isMobile() {
        return DeviceType == DeviceMobile;
    }

    public boolean isLakalaDevice() {
        return DeviceType == DeviceLakala;
    }

    public boolean isShangMiNormalDevice() {
        return DeviceType == DeviceShangMi;
    }

    public boolean isShangmiFinanceDevice() {
        return DeviceType == DeviceShangMiFinance;
    }

    public boolean isShangMiDevice() {
        return isShangMiNormalDevice() || isShangmiFinanceDevice();
    }

    public boolean isiPosDevice() {
        return DeviceType == DeviceIPos;
    }

    public boolean isXindaluDevice() {
        return DeviceType == DeviceXindalu;
    }

    public boolean isShangruiDevice() {
        return DeviceType == DeviceShangrui;
    }

    public boolean isUnknowDevice() {
        return !(isMobile() || isLakalaDevice() || isShangMiDevice() || isiPosDevice()
                || isXindaluDevice() || isShangruiDevice());
    }

    public boolean useLakalaPayType() {
        return isLakalaDevice() && PayType == 1;
    }

    public boolean supportNfcFunc() {
        return SupportNFC == 0;
    }

    // Printing

    public boolean useLocalPrinter() {
        return PrintMode == 0;
    }

    public boolean useNetPrinter() {
        return PrintMode == 1;
    }

    public boolean notPrintOrderPack() {
        return "N".equals(OrderPackPrint);
    }

    public boolean isOrderPackPrintTableBill() {
        return "Y".equals(OrderPackPrint);
    }

    public boolean isOrderPackPrintCurrentOrderContent() {
        return "C".equals(OrderPackPrint);
    }

    /**
     * Copies of a bill; at least one.
     */
    public int getPrtBillCount() {
        return Math.max(PrtBillCount, 1);
    }

    public boolean shouldDownFoodPic() {
        return DownFoodPic == 0;
    }

    // Modes

    public boolean isJiuLouMode() {
        return TableManagerMode == 0;
    }

    public boolean isKuaiCanMode() {
        return TableManagerMode == 1;
    }

    public boolean isShouKuanMode() {
        return TableManagerMode == 3;
    }

    public boolean isOldPosClient() {
        return ClientVer == 0;
    }

    public boolean isNewPosClient() {
        return ClientVer == 1;
    }

    // Pay way of PayManualActivity

    public void setWxPay() {
        PayManualUsedPayway = PaywayWx;
    }

    public void setAliPay() {
        PayManualUsedPayway = PaywayAli;
    }

    public void setCashPay() {
        PayManualUsedPayway = PaywayCash;
    }

    public void setICCardPay() {
        PayManualUsedPayway = PaywayICCard;
    }

    public void setSaaSCardPay() {
        PayManualUsedPayway = PaywaySaaSCard;
    }

    public void setCitiaoCardPay() {
        PayManualUsedPayway = PaywayCitiaoCard;
    }

    public boolean isWxPay() {
        return isWxPay(PayManualUsedPayway);
    }

    public boolean isWxPay(int payway) {
        return payway == PaywayWx;
    }

    public boolean isAliPay() {
        return isAliPay(PayManualUsedPayway);
    }

    public boolean isAliPay(int payway) {
        return payway == PaywayAli;
    }

    public boolean isCashPay() {
        return PayManualUsedPayway == PaywayCash;
    }

    public boolean isICCardPay() {
        return PayManualUsedPayway == PaywayICCard;
    }

    public boolean isSaaSCardPay() {
        return isSaaSCardPay(PayManualUsedPayway);
    }

    public boolean isSaaSCardPay(int payway) {
        return payway == PaywaySaaSCard;
    }

    public boolean isCitiaoCardPay() {
        return PayManualUsedPayway == PaywayCitiaoCard;
    }
}
