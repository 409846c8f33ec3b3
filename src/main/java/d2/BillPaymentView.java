package d2;

import java.util.List;

import bill.BillPaymentInfo;
import model.BillItem;

public interface BillPaymentView {
    void getBillListCallback(boolean success, boolean requestTimeout, String message, List<BillItem> list,
                             String subAmount, String discountAmount, String shouldAmt, float discountPercent);

    void getBillPaymentInfoCallback(boolean success, boolean requestTimeout, String message, BillPaymentInfo billInfo);

    void finishBillStepPayCallback(boolean success, boolean timeout, String message);
}
