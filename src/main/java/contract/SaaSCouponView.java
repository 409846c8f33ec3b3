/*
 * Receives SaaSCouponActions results: the member's coupon list with a position, the trade number
 * of a check, and the flow number of an uncheck.
 */
package contract;

import com.telvebex.core.domain.coupon.SaaSCouponItem;

import java.util.List;

public interface SaaSCouponView {
    void getSaaSCouponListCallback(boolean success, String message, int position, List<SaaSCouponItem> list);

    void checkSaaSCouponCallback(boolean success, String message, String tradeNo);

    void uncheckSaaSCouponCallback(boolean success, String message, String uniqueFlowNo);
}
