package cardcontract;

/**
 * SaaS member card: search, lookup, deduction and the end of a card payment. Results go to
 * CardPayView.
 */
public interface CardPayPresenter {
    void searchCardInfo(String dogNo, boolean isCoupon, String keyword);

    void getCardInfo(String dogNo, String shopNo, String cardNo, int retryCount);

    void payByCard(String dogNo, String shopNo, String cardNo, String amount, String tradeNo, String sysSource,
                   String dept, String posFlowNo);

    void payByCardEnd(String dogNo, String shopNo, String cardNo, String outFlowNo, String flowNo, String payAmt);

    void onDestroy();
}
