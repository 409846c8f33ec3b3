/*
 * Works with DouyinCouponCallback. consumeDyCoupon takes a DouyinPrepareResponse, which
 * getDyCouponInfoCallback delivers, so a coupon is prepared before it is consumed. Consume and
 * cancel write through the given Database.
 */
package l2;

import com.telvebex.fwyzl.model.DouyinPrepareResponse;
import com.tencent.wcdb.core.Database;

import java.util.List;

/**
 * Douyin coupons: prepare, consume (recorded as pay flows), cancel one or a batch. Results go to
 * DouyinCouponCallback.
 */
public interface DouyinCouponService {
    void getDyCouponInfo(String tradeNo, String douyinUserId, String couponCode);

    void consumeDyCoupon(Database database, String tradeNo, DouyinPrepareResponse prepareResponse,
                         List<String> certsId, List<String> orgCertsId, String douyinUserId, String storeId,
                         String dealTradeNos, boolean isCheckOut, int requestCode);

    /**
     * Cancels one verified coupon. The pay flow is named by orderPayUniqueFlowNo, and the
     * verification by verifyId.
     */
    void cancelDyCoupon(Database database, String tradeNo, String orderPayUniqueFlowNo, String verifyId,
                        String orderId, boolean isCheckOut, int requestCode);

    /**
     * Cancels several coupons of one order in one call, taking lists of pay flow numbers, verify
     * ids and certificate ids.
     */
    void batchCancelDyCoupon(Database database, String tradeNo, List<String> orderPayUniqueFlowNos, String orderId,
                             List<String> verifyIds, List<String> accountCertIds, boolean isCheckOut,
                             int requestCode, Object extra);

    void onDestroy();
}
