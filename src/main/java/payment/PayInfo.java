package payment;

import model.ApiResult;

/**
 * What the shop server answers to a full PayDesk report: the bill it closed and the desk.
 */
public class PayInfo {
    public final String[] returnFields = {"BillNo", "DeskNo"};

    public String billNo;
    public String tableNo;

    /** Reads the fields of a result parsed with returnFields. */
    public void parse(ApiResult result) {
        billNo = result.getField("BillNo");
        tableNo = result.getField("DeskNo");
    }
}
