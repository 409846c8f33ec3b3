package contract;

/**
 * Loads the shop's payment list (SaaS mode only).
 */
public interface PaymentListView {
    void getPaymentList(boolean isCoupon, String shopNo);

    void onDestroy();
}
