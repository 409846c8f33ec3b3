package bill;

import util.StringUtils;

/**
 * The amounts of a bill as the shop server computes them: subtotal, discount, member discount,
 * small change waived (抹零) and what is left to pay; whether it is paid in steps (暂结); its number.
 */
public class BillPaymentInfo {
    public String SubAmt;
    public String DiscAmt;
    public String MbDiscAmt;
    public String SmallAmt;
    public String ShouldAmt;
    public boolean StepPay;
    /** The shop server's number of the bill: DogNo, desk number, then a serial. */
    public String PosFlowNo;

    public String getSubAmt() {
        return SubAmt;
    }

    public String getDiscAmt() {
        return DiscAmt;
    }

    public String getMbDiscAmt() {
        return MbDiscAmt;
    }

    public String getSmallAmt() {
        return SmallAmt;
    }

    public String getShouldAmt() {
        return ShouldAmt;
    }

    public String getPosFlowNo() {
        return PosFlowNo;
    }

    public boolean isStepPay() {
        return StepPay;
    }

    public boolean needPay() {
        return StringUtils.parseToDouble(ShouldAmt, 0.0) > 0.001;
    }

    public boolean hasDiscount() {
        return Math.abs(StringUtils.parseToDouble(DiscAmt, 0.0)) > 0.001;
    }

    public boolean hasSmallAmt() {
        return Math.abs(StringUtils.parseToDouble(SmallAmt, 0.0)) > 0.001;
    }
}
