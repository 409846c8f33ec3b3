package com.telvebex.fwyzl.config;

/**
 * Developer switches. All off in a release: no mocks, no test services, no extra logging.
 */
public class DebugConfig {

    // Logging
    public static boolean PrintCommand = false;
    public static boolean PrintOrderSendPack = false;
    public static boolean PrintSendPayInfoToClient = false;

    // Test services (SettingActivity's hidden entrance turns these on)
    public static boolean SaaSApiServiceUseTestUrl = false;
    public static boolean CsApiManagerUseTestUrl = false;
    public static boolean SaaSApiServiceUseTest7021Url = false;
    public static boolean CsApiManagerUseTest7021Url = false;

    // UI
    public static boolean ShowFoodNo = false;
    public static boolean UIShowCatNo = false;
    public static boolean PayflowDeleteEnable = false;

    // Behaviour shortcuts
    public static boolean NotDeleteWhenQuDan = false;
    public static boolean TestNotSubmitOrderPayInfo = false;
    public static boolean TestNotRemoveOrderPaySubmitInfo = false;

    // Mocked scans and card reads, with the values they give
    public static boolean MockBarcodeScan = false;
    public static String MockBarcodeDynamicId = "";
    public static boolean MockNfcRead = false;
    public static String MockNfcReadCardId = "";
    public static boolean MockForceTestNFCIgnoreSvrConfig = false;
    public static boolean MockSaaSCouponScan = false;
    public static String MockSaaSCouponId = "";
    public static boolean MockScanDyCoupon = false;
    public static String MockScanDyCouponResult = "";
    public static boolean MockScanMtCoupon = false;
    public static String MockScanMtCouponResult = "";
    public static boolean MockYccyCSWxCardScan = false;
    public static String MockYccyCSWxCardId = "";
    public static boolean MockYccySaaSWxCardScan = false;
    public static String MockYccySaaSWxCardId = "";

    // Coupon replies read from res/raw instead of the cloud service
    public static boolean MockDyPrepareJson = false;
    public static boolean MockDyConsumJson = false;
    public static boolean MockDyCancelJson = false;
    public static boolean MockMtPrepareJson = false;
    public static boolean MockMtConsumJson = false;
    public static boolean MockMtCancelJson = false;
}
