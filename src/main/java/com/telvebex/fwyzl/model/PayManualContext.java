/*
 * State of one manual payment: the typed amount as text, the real total, the card, and flow
 * identifiers.
 */
package com.telvebex.fwyzl.model;

import com.telvebex.core.domain.FwyzlPosMbCard;

/**
 * 手工收款一次支付的上下文
 */
public class PayManualContext {
    public String KeyboardInputNum;         //键盘输入的金额
    public double RealTotalVal;
    public FwyzlPosMbCard MbCard;
    public String SaasOrIcCardId;
    public String SubmitTranpayFlowNo;
}
