/*
 * Receives MeituanCouponService's results: the prepare data for a coupon code, the consume result
 * with its coupon items, and the cancel result. Each carries a success flag and a message. Consume
 * and cancel also carry isCheckOut and requestCode, as the service's calls take.
 */
package l2;

import com.telvebex.core.domain.coupon.MeituanCouponItem;
import com.telvebex.fwyzl.model.MeituanCouponConsume;
import com.telvebex.fwyzl.model.MeituanCouponPrepare;

import java.util.List;

public interface MeituanCouponCallback {
    void getMtCouponInfoCallback(MeituanCouponPrepare prepare, String tradeNo, String couponCode, boolean success,
                                 String message);

    void consumeMtCouponCallback(MeituanCouponConsume consume, String tradeNo, String couponCode, String dealTradeNos,
                                 List<MeituanCouponItem> couponItems, boolean success, String message,
                                 boolean isCheckOut, int requestCode);

    void cancelMtCouponCallback(String tradeNo, String accountId, boolean success, String message, boolean isCheckOut,
                                int requestCode, Object extra);
}
