package app.refund;

/**
 * Refunds waiting on the card terminal (Lakala, Newland): the list, cancelling one, and marking
 * one done. Results go to RefundView.
 */
public interface RefundPresenter {
    void getLakalaFjzList(boolean isCoupon, String dogNo);

    void cancelLakalaFjz(boolean isCoupon, String dogNo, String outTradeNo);

    void setLakalaFjzSuccess(boolean isCoupon, String dogNo, String outTradeNo);

    void onDestroy();
}
