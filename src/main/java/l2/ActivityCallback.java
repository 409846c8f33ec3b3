package l2;

import java.util.List;

import bill.BillPaymentInfo;
import model.BillItem;

public interface ActivityCallback {
    void getBillListCallback(boolean success, boolean needRepeat, boolean hasBill, String msg, String cardNo,
                             String orderList, String billDate, String eatType, List<BillItem> billList,
                             String tableNo, String tableTaskNo, String billNo, double totalAmount);

    void getBillPaymentInfoCallback(boolean success, boolean hasPayInfo, String msg, boolean hasPays,
                                    BillPaymentInfo billPaymentInfo);

    void finishBillStepPayCallback(boolean success, boolean billPaid, String msg);
}
