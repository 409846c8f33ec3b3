/*
 * One deposit or pickup line of a storage order, with its item, prices, stored and taken
 * quantities, cost, validity days and operator. It is a plain holder with no logic.
 */
package com.telvebex.core.domain.cj;

/**
 * 寄存单明细（存/取记录）
 */
public class PosPluJcFlow {
    public int ItemSeq;
    public int JcFlag;              //-1 存入，其他为取出
    public String PluNo;
    public String PluName;
    public String UnitName;
    public double SalePrice;
    public double SaleAmt;
    public double JcQty;            //寄存数量
    public double JcTkQty;          //已取数量
    public double JcCost;
    public double JcCostReal;
    public int JcValidDay;          //有效天数
    public String JcMark;
    public String MbNo;
    public String MbName;
    public String OperId;
    public String OperDate;
}
