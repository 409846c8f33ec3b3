/*
 * Receives the outcome of each Douyin coupon step: lookup, consume, single cancel and batch
 * cancel. Every consume and cancel reply carries isCheckOut and requestCode.
 */
package couponcontract;

import com.telvebex.core.domain.coupon.DouyinCouponItem;
import com.telvebex.fwyzl.model.DouyinPrepareResponse;
import com.telvebex.fwyzl.model.DouyinVerifyResponse;

import java.util.List;

/**
 * Results of coupon.CouponPresenter (Douyin). usedCoupons is the bill's used-coupon list after
 * the change; consumedCoupons holds the coupons this consume added.
 */
public interface CouponCallback {
    /**
     * CouponPresenterImpl passes a null prepare whenever success is false.
     */
    void getDyCouponInfoCallback(DouyinPrepareResponse prepare, String dogNo, String code, String url, boolean success,
                                 String message);

    /**
     * From CouponPresenterImpl, extInfo is the comma-joined origin codes of the consumed coupons,
     * and it is empty on failure.
     */
    void consumeDyCouponCallback(DouyinVerifyResponse verify, String dogNo, List<String> certsId, String useCount,
                                 List<DouyinCouponItem> usedCoupons, List<DouyinCouponItem> consumedCoupons, String extInfo,
                                 boolean success, String message, boolean isCheckOut, int requestCode);

    void cancelDyCouponCallback(String dogNo, String verifyId, String certificateId, List<DouyinCouponItem> usedCoupons,
                                boolean success, String message, boolean isCheckOut, int requestCode);

    /**
     * The batch form carries lists of verify ids and certificate ids, plus an extra object.
     */
    void batchCancelDyCouponCallback(String dogNo, List<String> verifyIds, List<String> certificateIds,
                                     List<DouyinCouponItem> usedCoupons, boolean success, String message,
                                     boolean isCheckOut, int requestCode, Object extra);
}
