/*
 * Lists the cashier desk's requests. Every method except getNfcPaywayItem returns void, so their
 * results arrive only by callback. getNfcPaywayItem answers directly.
 */
package presenter;

import com.telvebex.core.domain.coupon.SaaSCouponItem;
import com.telvebex.fwyzl.model.OrderPayFlow;
import com.telvebex.fwyzl.model.PaywayItem;
import com.tencent.wcdb.core.Database;

/**
 * The cashier desk: payways, cash, member card, coupons and the local pay flows. Results go to
 * PayCallback2.
 */
public interface PayPresenter {
    void getPaywayList();

    /**
     * This is the one request here whose value the caller gets back at once.
     */
    PaywayItem getNfcPaywayItem();

    void payByFwyzlCash(String payway, String bankNo, String uniquePayFlowNo);

    void payByCash(String payway, String bankNo, String uniquePayFlowNo);

    void checkPayInfo(String cardNo);

    void searchCard(String keyword);

    void getCardInfoAndCardPaymentInfo(String phoneOrCardNo, String cardOption);

    void getDyCouponInfo(String code);

    /**
     * The verifyToken is of the kind that arrives in PayCallback2.getDyCouponInfoCallback.
     * comboCount is passed as a String.
     */
    void consumeDyCoupon(String verifyToken, String comboCount, boolean batchSubmit);

    void getMtCouponInfo(String code);

    void consumeMtCoupon(String counpon, String comboCount);

    /**
     * The position given here comes back in getSaaSCouponListCallback.
     */
    void getSaaSCouponList(String ckPlan, String cardNo, int position);

    void checkSaaSCoupon(SaaSCouponItem coupon);

    /**
     * The cancel, delete and check requests for a pay flow each take the flow and an int position,
     * and the matching callbacks return a position.
     */
    void cancelOrderPayflow(OrderPayFlow payflow, int position);

    void deleteOrderPayflow(OrderPayFlow payflow, int position);

    void checkOrderPayflow(OrderPayFlow payflow, int position);

    /**
     * The history is worked on with the Database passed in, and the int order is reported back in
     * the callback.
     */
    void loadAndProcessPayFlowHistory(Database database, int order);

    void loadUnfinishedOnlinePayFlowHistory(Database database);

    void onDestroy();
}
