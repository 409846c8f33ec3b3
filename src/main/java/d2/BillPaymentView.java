/*
 * Callbacks that deliver a bill list with its amounts, a bill's payment info, and the result of
 * finishing a step payment; each first reports whether the transport failed.
 */
package d2;

import java.util.List;

import bill.BillPaymentInfo;
import model.BillItem;

public interface BillPaymentView {
    void getBillListCallback(boolean transportError, boolean hasBill, String message, List<BillItem> list,
                             String subAmount, String discountAmount, String shouldAmt, float discountPercent);

    void getBillPaymentInfoCallback(boolean transportError, boolean hasPayInfo, String message, BillPaymentInfo billInfo);

    void finishBillStepPayCallback(boolean transportError, boolean stepPayFinished, String message);
}
