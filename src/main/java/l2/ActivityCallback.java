/*
 * Receives the results of BillPresenter's three bill requests, one method each: the bill list with
 * its totals, the bill's payment info, and finishing a step payment. Each carries transportError,
 * a result flag and a message.
 */
package l2;

import java.util.List;

import bill.BillPaymentInfo;
import model.BillItem;

public interface ActivityCallback {
    void getBillListCallback(boolean isCoupon, boolean transportError, boolean hasBill, String msg, String account,
                             String password, String tableNo, String uniqueFlowNo, List<BillItem> billList,
                             String totalQty, String totalAmountText, String pangDingFoods, double totalAmount);

    void getBillPaymentInfoCallback(boolean transportError, boolean hasPayInfo, String msg, boolean forMember,
                                    BillPaymentInfo billPaymentInfo);

    void finishBillStepPayCallback(boolean transportError, boolean stepPayFinished, String msg);
}
