package l2;

/**
 * Bill requests for a table: the bill list, its payment info, and finishing a step payment.
 * Results go to ActivityCallback.
 */
public interface BillPresenter {
    void getBillList(boolean isCoupon, String account, String password, String tableNo, String uniqueFlowNo);

    void getBillPaymentInfo(boolean isCoupon, String account, String password, String tableNo, String uniqueFlowNo);

    void getBillPaymentInfo(boolean isCoupon, String account, String password, String tableNo, String uniqueFlowNo,
                            String cardNo);

    void finishBillStepPay(boolean isCoupon, String account, String password, String tableNo);

    void onDestroy();
}
