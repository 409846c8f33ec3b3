/*
 * Header of a storage order: flow number, state, storage location, customer contact details,
 * member number, operator and remark. It has no logic.
 */
package com.telvebex.core.domain.cj;

/**
 * 寄存单
 */
public class PosPluJcMaster {
    public String JcFlowNo;
    public int JcState;             //1 已取完
    public String JcLocNo;          //寄存位置
    public String JcLocName;
    public String CustName;
    public String CustTel;
    public String CustManId;        //证件号
    public String CustAddr;
    public String MbNo;
    public String OperId;
    public String OperDate;
    public String Remark;
}
