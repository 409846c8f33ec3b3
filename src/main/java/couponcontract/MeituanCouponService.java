package couponcontract;

import com.telvebex.core.domain.coupon.MeituanCouponItem;
import com.telvebex.fwyzl.model.MeituanCouponPrepare;

import java.util.List;

/**
 * Meituan coupons on the pay screens, with the list of coupons used on the current bill kept
 * locally per shop. Results go to couponcontract.DouyinCouponCallback (the name the callers use).
 * Not l2.MeituanCouponService: no database argument, and the used-coupon list.
 */
public interface MeituanCouponService {
    void initUsedCouponList(String dogNo);

    List<MeituanCouponItem> getUsedCouponList(String dogNo);

    String getUsedCouponListTotalAmt(String dogNo);

    boolean clearUsedCouponList(String dogNo);

    List<MeituanCouponItem> deleteFromLocalStorage(String dogNo, String couponCode);

    void getMtCouponInfo(String dogNo, String couponCode);

    void consumeMtCoupon(String dogNo, MeituanCouponPrepare prepareResponse, String couponCode, String count,
                         boolean isCheckOut, int requestCode);

    void cancelMtCoupon(String dogNo, String couponCode, boolean isCheckOut, int requestCode, Object extra);

    void onDestroy();
}
