package contract;

/**
 * Loads the shop's list of reasons for returning a dish.
 */
public interface ReasonPresenter {
    void getReasonList(boolean isCoupon, String dogNo);

    void onDestroy();
}
