package d2;

/**
 * Loads the bill's payment info for a member card payment. Results go to BillPaymentView.
 */
public interface BillPaymentPresenter {
    void getBillPaymentInfo(String tableNo, String shopNo, String uniqueFlowNo, String cardNo);

    void onDestroy();
}
