/*
 * Runs the Meituan coupon lifecycle for a trade: it looks up a coupon code, consumes it for one or
 * more deals, and cancels a consumption. Each outcome goes to the MeituanCouponCallback given at
 * construction. Every public method either parses a bundled raw-resource JSON when its DebugConfig
 * mock flag is set, or calls the matching CouponApi endpoint. Consumption first reserves pay flow
 * numbers in the Database via PayFlowManager, then marks one as paid for each coupon code the
 * platform returns. Cancellation cancels the local pay flow only after a business success.
 * consumeMtCoupon needs the prepare response from getMtCouponInfo.
 */
package app.coupon;

import android.content.Context;

import e1.TradeNoGenerator;

import com.telvebex.core.domain.coupon.CouponType;
import com.telvebex.core.domain.coupon.MeituanCouponItem;
import com.telvebex.core.enums.Payway;
import com.telvebex.fwyzl.config.DebugConfig;
import com.telvebex.fwyzl.model.MeituanCouponConsume;
import com.telvebex.fwyzl.model.MeituanCouponPrepare;
import com.telvebex.fwyzl.saas.R;
import com.tencent.wcdb.core.Database;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import l2.MeituanCouponCallback;
import l2.MeituanCouponService;

import presenter.BasePresenter;

import order.CouponApi;
import order.PayFlowManager;

import com.telvebex.core.domain.Rslt;

import http.HttpResponse;
import http.ResponseCallback;

import util.FileUtils;
import util.JsonUtil;
import util.StringUtils;

/**
 * Extends BasePresenter so every CouponApi call here is started with this and can be dropped
 * together in onDestroy.
 */
public class MeituanCouponHandler extends BasePresenter implements MeituanCouponService {

    /**
     * Used for mock raw resources, the request context and failure message strings.
     */
    private final Context context;

    private final MeituanCouponCallback callback;

    public MeituanCouponHandler(Context context, MeituanCouponCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    /**
     * In mock mode a business failure reports null data, while the network path below forwards
     * whatever data was parsed.
     */
    @Override
    public void getMtCouponInfo(final String tradeNo, final String couponCode) {
        // Mock mode parses the bundled fixture synchronously and sends no request.
        if (DebugConfig.MockMtPrepareJson) {
            String responseString = FileUtils.readFileFromRaw(context,
                    R.raw.mt_coupon_prepare_success);
            Rslt<MeituanCouponPrepare> rslt = JsonUtil.defaultInstance().
                    fromJsonRsltObject(responseString, MeituanCouponPrepare.class);
            if (!rslt.isDefaultBizSuccess()) {
                callback.getMtCouponInfoCallback(null, tradeNo, couponCode, false,
                        rslt.getMessage());
                return;
            }

            callback.getMtCouponInfoCallback(rslt.getData(), tradeNo, couponCode,
                    true, rslt.getMessage());
            return;
        }

        CouponApi.mtCouponPrepare(this, requestContext(context), tradeNo, couponCode,
                new ResponseCallback() {

                    @Override
                    public void onFailure(String errorMessage, Exception e, HttpResponse rsp) {
                        callback.getMtCouponInfoCallback(null, tradeNo, couponCode, false,
                                errorMessage);
                    }

                    @Override
                    public boolean onSuccess(String responseContent, HttpResponse rsp) {
                        Rslt<MeituanCouponPrepare> rslt = JsonUtil.defaultInstance().
                                fromJsonRsltObject(responseContent, MeituanCouponPrepare.class);
                        // Data is passed even when isDefaultBizSuccess is false, so callers must
                        // check the success flag rather than test for null.
                        callback.getMtCouponInfoCallback(rslt.getData(), tradeNo, couponCode,
                                rslt.isDefaultBizSuccess(), rslt.getMessage());
                        return false;
                    }
                });
    }

    /**
     * Consumes a prepared coupon for a number of deals and records each returned coupon code as a
     * paid pay flow. dealTradeNos is parsed as the deal count (fallback 1), sent to the platform
     * and echoed to the callback.
     */
    @Override
    public void consumeMtCoupon(final Database database, final String tradeNo,
                                final MeituanCouponPrepare prepareResponse,
                                final String couponCode, final String dealTradeNos,
                                final boolean isCheckOut, final int requestCode) {
        // Allocated first so every failure callback gets an empty list rather than null.
        final List<MeituanCouponItem> couponItems = new ArrayList<>();
        // Without the prepare response there is no deal value or price, so the method fails before
        // reserving anything.
        if (prepareResponse == null) {
            callback.consumeMtCouponCallback(null, tradeNo, couponCode, dealTradeNos,
                    couponItems, false, context.getString(R.string.coupon_prepare_failed),
                    isCheckOut, requestCode);
            return;
        }

        // Reserve one pay flow number per deal before consuming
        final int dealQuantity = StringUtils.parseToInt(dealTradeNos, 1);
        // Reserves dealQuantity flow numbers, each stored with the deal value as text; e.g.
        // dealTradeNos "2" reserves two. Numbers are pushed and popped at the head, so items
        // receive them in reverse order.
        final Deque<String> orderPayUniqueFlowNos = new ArrayDeque<>(dealQuantity);
        for (int i = 0; i < dealQuantity; i++) {
            String orderPayUniqueFlowNo = TradeNoGenerator.genTradeNo();
            // The first failed reservation ends the method with op_failed, and no consume request
            // is sent.
            if (!PayFlowManager.getDefaultManager()
                    .addPayFlowPrepare(database, tradeNo, "" + prepareResponse.dealValue,
                            orderPayUniqueFlowNo).isDefaultBizSuccess()) {
                callback.consumeMtCouponCallback(null, tradeNo, couponCode, dealTradeNos,
                        couponItems, false, context.getString(R.string.op_failed),
                        isCheckOut, requestCode);
                return;
            }
            orderPayUniqueFlowNos.push(orderPayUniqueFlowNo);
        }

        if (DebugConfig.MockMtConsumJson) {
            String responseString;
            // dealTradeNos of exactly "1" picks the single-code fixture; anything else picks the
            // multi-code fixture.
            if ("1".equals(dealTradeNos)) {
                responseString = FileUtils.readFileFromRaw(context,
                        R.raw.mt_coupon_consume_one_success);
            } else {
                responseString = FileUtils.readFileFromRaw(context,
                        R.raw.mt_coupon_consume_success);
            }
            Rslt<MeituanCouponConsume> rslt = JsonUtil.defaultInstance().
                    fromJsonRsltObject(responseString, MeituanCouponConsume.class);
            if (!rslt.isDefaultBizSuccess()) {
                callback.consumeMtCouponCallback(null, tradeNo, couponCode, dealTradeNos, couponItems,
                        false, rslt.getMessage(), isCheckOut, requestCode);
                return;
            }

            List<String> outTradeNos = rslt.getData().couponCodes;
            // An absent or empty code list is still reported as success, with no items.
            if (outTradeNos == null || outTradeNos.isEmpty()) {
                callback.consumeMtCouponCallback(rslt.getData(), tradeNo, couponCode, dealTradeNos,
                        couponItems, true, rslt.getMessage(), isCheckOut, requestCode);
                return;
            }
            new StringBuilder(outTradeNos.size());

            // One item per returned coupon code: title and value come from the consume response,
            // price from the prepare response.
            for (String outTradeNo : outTradeNos) {
                TradeNoGenerator.genTradeNo();
                MeituanCouponItem couponItem = new MeituanCouponItem();
                couponItem.couponType = CouponType.Meituan;
                couponItem.couponCode = outTradeNo;
                couponItem.dealTitle = rslt.getData().dealTitle;
                couponItem.dealValue = rslt.getData().dealValue;
                couponItem.dealPrice = prepareResponse.dealPrice;
                // Each code takes one reserved number; more codes than dealQuantity make pop throw
                // NoSuchElementException.
                couponItem.orderPayUniqueFlowNo = orderPayUniqueFlowNos.pop();
                couponItems.add(couponItem);
                // Stores the code, flow number, deal price as text, third product id and the total
                // dealQuantity under Payway.MeituanCoupon.
                PayFlowManager.getDefaultManager().updateMtCouponPaySuccess(
                        database, outTradeNo,
                        couponItem.orderPayUniqueFlowNo, isCheckOut,
                        "" + prepareResponse.dealPrice, prepareResponse.thirdProductId,
                        dealQuantity, Payway.MeituanCoupon);
            }
            callback.consumeMtCouponCallback(rslt.getData(), tradeNo, couponCode, dealTradeNos,
                    couponItems, true, rslt.getMessage(), isCheckOut, requestCode);
            return;
        }

        // tradeNo fills three argument slots and a fresh number from TradeNoGenerator goes with
        // the request; the reserved flow numbers are not sent.
        CouponApi.mtCouponConsume(this, requestContext(context), tradeNo,
                couponCode, dealTradeNos, tradeNo, tradeNo,
                TradeNoGenerator.genTradeNo(), new ResponseCallback() {
                    @Override
                    public void onFailure(String errorMessage, Exception e, HttpResponse rsp) {
                        callback.consumeMtCouponCallback(null, tradeNo, couponCode, dealTradeNos,
                                couponItems, false, errorMessage, isCheckOut, requestCode);
                    }

                    @Override
                    public boolean onSuccess(String responseContent, HttpResponse rsp) {
                        Rslt<MeituanCouponConsume> rslt = JsonUtil.defaultInstance().
                                fromJsonRsltObject(responseContent, MeituanCouponConsume.class);
                        if (!rslt.isDefaultBizSuccess()) {
                            callback.consumeMtCouponCallback(null, tradeNo, couponCode, dealTradeNos,
                                    couponItems, false, rslt.getMessage(),
                                    isCheckOut, requestCode);
                            return false;
                        }

                        List<String> outTradeNos = rslt.getData().couponCodes;
                        // Only null is checked here; an empty list skips the loop and reports
                        // success with no items, the same outcome as the mock path.
                        if (outTradeNos == null) {
                            callback.consumeMtCouponCallback(rslt.getData(), tradeNo, couponCode, dealTradeNos,
                                    couponItems, true, rslt.getMessage(), isCheckOut, requestCode);
                            return false;
                        }
                        new StringBuilder(outTradeNos.size());

                        for (String outTradeNo : outTradeNos) {
                            MeituanCouponItem couponItem = new MeituanCouponItem();
                            couponItem.couponType = CouponType.Meituan;
                            couponItem.couponCode = outTradeNo;
                            couponItem.dealTitle = rslt.getData().dealTitle;
                            couponItem.dealValue = rslt.getData().dealValue;
                            couponItem.dealPrice = prepareResponse.dealPrice;
                            // Pop returns the most recently reserved number first.
                            couponItem.orderPayUniqueFlowNo = orderPayUniqueFlowNos.pop();
                            couponItems.add(couponItem);
                            PayFlowManager.getDefaultManager().updateMtCouponPaySuccess(
                                    database, outTradeNo,
                                    couponItem.orderPayUniqueFlowNo, isCheckOut,
                                    "" + prepareResponse.dealPrice, prepareResponse.thirdProductId,
                                    dealQuantity, Payway.MeituanCoupon);
                        }
                        // Reported as success with the full item list, whose flow numbers identify
                        // the local pay flows for later cancellation.
                        callback.consumeMtCouponCallback(rslt.getData(), tradeNo, couponCode, dealTradeNos,
                                couponItems, true, rslt.getMessage(), isCheckOut, requestCode);
                        return false;
                    }
                });
    }

    /**
     * Called only in success branches of cancelMtCoupon, so a failed cancel keeps the local pay
     * flow.
     */
    private void cancelPayFlow(Database database, String orderPayUniqueFlowNo) {
        PayFlowManager.getDefaultManager().cancelPayFlow(database, orderPayUniqueFlowNo);
    }

    /**
     * Cancels a consumption identified by accountId on the platform and, on success, the local pay
     * flow orderPayUniqueFlowNo; accountId and extra are echoed to the callback.
     */
    @Override
    public void cancelMtCoupon(final Database database, final String tradeNo,
                               final String orderPayUniqueFlowNo,
                               final String accountId, final boolean isCheckOut,
                               final int requestCode, final Object extra) {
        // Mock mode applies the same rule: the local cancel happens only when the fixture parses
        // as a business success.
        if (DebugConfig.MockMtCancelJson) {
            String responseString = FileUtils.readFileFromRaw(context,
                    R.raw.mt_coupon_cancel_success);
            Rslt<String> rslt = JsonUtil.defaultInstance().
                    fromJsonRsltObject(responseString, String.class);
            if (rslt.isDefaultBizSuccess()) {
                cancelPayFlow(database, orderPayUniqueFlowNo);
            }
            callback.cancelMtCouponCallback(tradeNo, accountId,
                    rslt.isDefaultBizSuccess(), rslt.getMessage(), isCheckOut, requestCode, extra);
            return;
        }

        // tradeNo is passed again in two further slots after accountId.
        CouponApi.mtCouponCancel(this, requestContext(context), tradeNo, accountId,
                tradeNo, tradeNo, new ResponseCallback() {
                    @Override
                    public void onFailure(String errorMessage, Exception e, HttpResponse rsp) {
                        callback.cancelMtCouponCallback(tradeNo, accountId, false, errorMessage,
                                isCheckOut, requestCode, extra);
                    }

                    @Override
                    public boolean onSuccess(String responseContent, HttpResponse rsp) {
                        Rslt<String> rslt = JsonUtil.defaultInstance().
                                fromJsonRsltObject(responseContent, String.class);
                        // The local flow is cancelled before the callback, so a success callback
                        // sees it already updated.
                        if (rslt.isDefaultBizSuccess()) {
                            cancelPayFlow(database, orderPayUniqueFlowNo);
                        }
                        callback.cancelMtCouponCallback(tradeNo, accountId, rslt.isDefaultBizSuccess(),
                                rslt.getMessage(), isCheckOut, requestCode, extra);
                        return false;
                    }
                });
    }

    /**
     * Passes this handler to CouponApi.cancelRequest, the same reference each request here was
     * started with.
     */
    @Override
    public void onDestroy() {
        CouponApi.cancelRequest(this);
    }
}
