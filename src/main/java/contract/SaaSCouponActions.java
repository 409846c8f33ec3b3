package contract;

import com.telvebex.core.domain.coupon.SaaSCouponItem;
import com.tencent.wcdb.core.Database;

import java.util.List;

import bill.BillPaymentInfo;
import model.BillItem;

/**
 * Applying (check) and removing (uncheck) SaaS coupons on a bill, and the member's coupon list.
 */
public interface SaaSCouponActions {
    void checkSaaSCoupon(Database db, String billNo, SaaSCouponItem item, String mobile, String openId,
                         BillPaymentInfo billPaymentInfo, double couponMax, List<BillItem> billItems);

    void getSaaSCouponList(String billNo, String isnm, String igid, int requestCode);

    void uncheckSaaSCoupon(Database db, String billNo, String prefixNo, String iGid, String isnm, String openId,
                           String opName);

    void onDestroy();
}
