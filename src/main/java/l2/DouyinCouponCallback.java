/*
 * Receives the results of DouyinCouponService's four calls, one method per call, each with a
 * success flag and a message. The consume and cancel callbacks carry isCheckOut and requestCode,
 * the same values the service's consume and cancel calls take. The batch cancel also carries an
 * extra object, as batchCancelDyCoupon takes one.
 */
package l2;

import com.telvebex.core.domain.coupon.DouyinCouponItem;
import com.telvebex.fwyzl.model.DouyinPrepareResponse;
import com.telvebex.fwyzl.model.DouyinVerifyResponse;

import java.util.List;

public interface DouyinCouponCallback {
    void getDyCouponInfoCallback(DouyinPrepareResponse prepare, String tradeNo, String douyinUserId, String couponCode,
                                 boolean success, String message);

    void consumeDyCouponCallback(DouyinVerifyResponse verify, String tradeNo, List<String> certsId, String remark,
                                 List<DouyinCouponItem> couponItems, String buyerOpenId, boolean success,
                                 String message, boolean isCheckOut, int requestCode);

    void cancelDyCouponCallback(String tradeNo, boolean success, String message, boolean isCheckOut, int requestCode);

    void batchCancelDyCouponCallback(String tradeNo, boolean success, String message, boolean isCheckOut,
                                     int requestCode, Object extra);
}
