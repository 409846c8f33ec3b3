package coupon;

import com.telvebex.core.domain.coupon.DouyinCouponItem;
import com.telvebex.fwyzl.model.DouyinPrepareResponse;

import java.util.List;

/**
 * Douyin coupons on the pay screens, with the list of coupons used on the current bill kept
 * locally per shop. Results go to CouponCallback.
 */
public interface CouponPresenter {
    void initUsedCouponList(String dogNo);

    List<DouyinCouponItem> getUsedCouponList(String dogNo);

    String getUsedCouponListTotalAmt(String dogNo);

    boolean clearUsedCouponList(String dogNo);

    List<DouyinCouponItem> deleteFromLocalStorage(String dogNo, String verifyId, String certificateId);

    void getDyCouponInfo(String dogNo, String code, String url);

    void consumeDyCoupon(String dogNo, DouyinPrepareResponse prepareResponse, List<String> certsId,
                         List<String> orgCertsId, String useCount, String verifyToken, String storeId,
                         boolean isCheckOut, int requestCode);

    void cancelDyCoupon(String dogNo, String verifyId, String certificateId, boolean isCheckOut, int requestCode);

    void onDestroy();
}
