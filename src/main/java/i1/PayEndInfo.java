package i1;

import payresult.PayCheckResult;

/**
 * What the shop server answers to a settlement report: the bill it closed and the amount paid.
 */
public class PayEndInfo {
    // the reply's fields to read, passed to PayCheckResult.parseResult
    public final String[] data = {"BillNo", "PayAmt"};

    public String flowNo;
    public String payAmt;

    public void parse(PayCheckResult result) {
        flowNo = result.getField("BillNo");
        payAmt = result.getField("PayAmt");
    }
}
