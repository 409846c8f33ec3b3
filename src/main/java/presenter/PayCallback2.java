/*
 * Receives the cashier desk's results: payways, cash and member card payments, Douyin, Meituan and
 * SaaS coupon steps, checks on stored pay flows, and the pay flow history loads. Many of the
 * methods carry a success flag and a message, and some return a reply object with a message
 * instead.
 */
package presenter;

import com.telvebex.core.domain.FwyzlPosMbCard;
import com.telvebex.core.domain.FwyzlSearchCardInfo;
import com.telvebex.core.domain.MenuClientSetting;
import com.telvebex.core.domain.coupon.DouyinCouponItem;
import com.telvebex.core.domain.coupon.MeituanCouponItem;
import com.telvebex.core.domain.coupon.SaaSCouponItem;
import com.telvebex.fwyzl.model.DouyinPrepareResponse;
import com.telvebex.fwyzl.model.DouyinVerifyResponse;
import com.telvebex.fwyzl.model.MeituanCouponConsume;
import com.telvebex.fwyzl.model.MeituanCouponPrepare;
import com.telvebex.fwyzl.model.OrderPayFlow;
import com.telvebex.fwyzl.model.PaywayItem;

import java.util.List;

/**
 * The cashier desk's side of PayPresenter.
 */
public interface PayCallback2 {
    /**
     * The generic IC payway flag and the menu client setting arrive in the same call as the list.
     */
    void getPaywayListCallback(List<PaywayItem> items, boolean isGenIcPayway, MenuClientSetting setting);

    void payByCashCallback(boolean success, String msg);

    void payByFwyzlCashCallback(boolean success, String msg);

    void checkPayInfoCallback(boolean success, String msg);

    void searchCardCallback(boolean success, String msg, List<FwyzlSearchCardInfo> cards);

    void getCardInfoAndCardPaymentInfoCallback(boolean success, String msg, FwyzlPosMbCard mbCard);

    void refundByCardCallback(boolean success, String msg);

    /**
     * The verifyToken handed over here is the kind of value that PayPresenter.consumeDyCoupon
     * takes as its first argument. needSign comes with signWebUrl.
     */
    void getDyCouponInfoCallback(DouyinPrepareResponse prepare, String message, String verifyToken, String ttAccessToken,
                                 boolean needSign, String signWebUrl);

    /**
     * The reply comes back with the codes, amount, coupons and buyer open id, together with
     * keyCode and the show flag.
     */
    void consumeDyCouponCallback(DouyinVerifyResponse verify, String message, List<String> codes, String amount,
                                 List<DouyinCouponItem> coupons, String buyerOpenId, boolean needSign, String verifyToken,
                                 boolean show, int keyCode);

    /**
     * The int position is passed along with the verify id and the outcome.
     */
    void cancelDyCouponCallback(String verifyId, boolean success, String message, int position);

    void getMtCouponInfoCallback(MeituanCouponPrepare prepare, String message, String voucherRuleId, boolean needSign,
                                 String signWebUrl);

    void consumeMtCouponCallback(MeituanCouponConsume consume, String message, String voucherRuleId, String amount,
                                 List<MeituanCouponItem> coupons, boolean needSign, String signWebUrl, int keyCode);

    /**
     * The batch number, the coupon code, the manual flag, the position and an untyped tag come
     * back with the outcome.
     */
    void cancelMtCouponCallback(String batchNo, String couponCode, boolean success, String message, boolean manual,
                                int position, Object tag);

    void getSaaSCouponListCallback(boolean success, String message, int position, List<SaaSCouponItem> list);

    /**
     * On success the tradeNo arrives here, and uncheckSaaSCouponCallback receives a uniqueFlowNo.
     */
    void checkSaaSCouponCallback(boolean success, String message, String tradeNo);

    void uncheckSaaSCouponCallback(boolean success, String message, String uniqueFlowNo);

    /**
     * paid and closed are separate flags, so a flow that is still open and unpaid reports both as
     * false.
     */
    void checkOrderPayflowCallback(boolean paid, boolean closed, String msg, int position);

    void cancelOrderPayflowCallback(boolean success, String msg, int position);

    void deleteOrderPayflowCallback(boolean success, String msg, int position);

    /**
     * Only a success flag and the int order come back, not the flows.
     */
    void loadAndProcessPayFlowHistoryCallback(boolean success, int order);

    /**
     * Unlike the call above, this one hands over the unfinished online flows it found.
     */
    void loadUnfinishedOnlinePayFlowHistoryCallback(boolean success, List<OrderPayFlow> flows);
}
