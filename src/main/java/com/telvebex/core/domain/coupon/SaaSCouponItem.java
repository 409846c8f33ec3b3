package com.telvebex.core.domain.coupon;

import java.util.List;

/**
 * SaaS 优惠券
 */
public class SaaSCouponItem {
    public String CpBarcode;                //券号
    public String CpType;                   //N 代金券 D 折扣券 G/L 商品券 A 储值券 Z 指定商品券
    public double CpAmt;                    //面值，折扣券为折扣(如 85)
    public double CpCardAmt;                //储值券总额
    public double CpUsedAmt;                //储值券已用
    public double CpLmtAmt;                 //满多少可用，0 不限
    public int CpLmtLoop;                   //1 按满额倍数使用
    public int CpLmtTsWm;                   //2 仅限外卖
    public int CpMixFlag;                   //0/1 不能与同类券混用
    public String CpLmtPlu;                 //限用商品编号
    public String CpLmtCat;                 //限用小类，逗号分隔
    public String CpLmtCatDesc;
    public String CpLmtTimeDesc;
    public String CpLmtWareIdDesc;
    public String CpRemark;
    public String FoodName;
    public int CpFoodQty;
    public String RcvSource;                //领取来源
    public String StartEndDateDesc;
    public List<SaaSCouponPluInfo> CouponPluInfoList;
}
