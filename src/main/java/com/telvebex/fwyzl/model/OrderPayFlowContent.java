package com.telvebex.fwyzl.model;

import com.telvebex.core.enums.Payway;

/**
 * Details of one pay flow, kept as JSON in OrderPayFlow.PayContent.
 */
public class OrderPayFlowContent {
    public Payway Payway_2;
    public String PayNo;                    // pay number sent to the shop server, e.g. SCA, WX, MT
    public String ThirdPayWay;              // online channel letter

    // online payments
    public boolean IsOnlinePay;
    public boolean IsWxPay;
    public String OutTradeNo;
    public String PayHost;                  // what the pay service's query takes with OutTradeNo

    // bank card terminals (Lakala, Newland)
    public String TraceNo;

    // coupons
    public String CouponNo;
    public String BuyAmt;                   // what the customer paid for the coupon
    public boolean IsAddFoodCoupon;         // consumed while ordering, the food goes with the order
    public String CouponFood;
    public double CouponFoodQty;
    public String DyCouponVerifyId;
    public String DyCouponCertificateId;
    public String SaaSCouponFlowNo;
    public String SaaSCouponLocalFlowNo;
    public String SaaSCouponFoodNo;
    public String SaaSCouponType;

    // member cards
    public String MbCardNo;
    public String MbName;
    public String MbMobile;
    public String MbLeftAmt;
    public String MbLeftScore;
    public boolean IsSaaSCard;
    public String PayCardUniqueFlow;
    public String RefundCardUniqueFlow;

    /**
     * Whether the cashier desk can cancel this payment (refund it through its service, or locally
     * for cash).
     */
    public boolean supportRefund() {
        if (Payway_2 == null) {
            return false;
        }
        switch (Payway_2) {
            case MeituanCoupon:
            case DouyinCoupon:
            case SaasCoupon:
            case Cash:
            case FwyzlCash:
                return true;
            case YcIcCard:
            case YccySaaSCard:
                return IsSaaSCard;
            default:
                return false;
        }
    }
}
