package l2;

import com.telvebex.fwyzl.model.MeituanCouponPrepare;
import com.tencent.wcdb.core.Database;

/**
 * Meituan coupons: prepare, consume (recorded as pay flows) and cancel. Results go to
 * MeituanCouponCallback.
 */
public interface MeituanCouponService {
    void getMtCouponInfo(String tradeNo, String couponCode);

    void consumeMtCoupon(Database database, String tradeNo, MeituanCouponPrepare prepareResponse, String couponCode,
                         String dealTradeNos, boolean isCheckOut, int requestCode);

    void cancelMtCoupon(Database database, String tradeNo, String orderPayUniqueFlowNo, String accountId,
                        boolean isCheckOut, int requestCode, Object extra);

    void onDestroy();
}
