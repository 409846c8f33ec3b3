/*
 * Receives Meituan coupon lookup, consume and cancel results; each consume and cancel reply echoes
 * isCheckOut and requestCode.
 */
package couponcontract;

import com.telvebex.core.domain.coupon.MeituanCouponItem;
import com.telvebex.fwyzl.model.MeituanCouponConsume;
import com.telvebex.fwyzl.model.MeituanCouponPrepare;

import java.util.List;

/**
 * Results of couponcontract.MeituanCouponService; the pay screens import it under this name.
 * usedCoupons is the bill's used-coupon list after the change.
 */
public interface DouyinCouponCallback {
    /**
     * MeituanCouponPresenterImpl passes a null prepare whenever success is false.
     */
    void getMtCouponInfoCallback(MeituanCouponPrepare prepare, String dogNo, String couponCode, boolean success,
                                 String message);

    /**
     * couponItems holds the coupons this consume created, and extInfo holds their comma-joined
     * codes, empty on failure or when none came back.
     */
    void consumeMtCouponCallback(MeituanCouponConsume consume, String dogNo, String couponCode, String count,
                                 List<MeituanCouponItem> couponItems, List<MeituanCouponItem> usedCoupons,
                                 String extInfo, boolean success, String message, boolean isCheckOut,
                                 int requestCode);

    /**
     * extra is whatever was handed to cancelMtCoupon.
     */
    void cancelMtCouponCallback(String dogNo, String couponCode, List<MeituanCouponItem> usedCoupons, boolean success,
                                String message, boolean isCheckOut, int requestCode, Object extra);
}
