/*
 * Runs the Douyin coupon lifecycle for a trade: it looks up a coupon code, consumes (verifies)
 * certificates, and cancels one or several verifications. Each outcome goes to the
 * DouyinCouponCallback given at construction. Every public method either parses a bundled
 * raw-resource JSON when its DebugConfig mock flag is set, or calls the matching CouponApi
 * endpoint; it then turns the Rslt envelope into one callback call with a success flag and
 * message. Consumption reserves pay flow numbers in the Database through PayFlowManager before
 * verifying, then marks one as paid per verify result. Cancellation cancels local pay flows only
 * after a business success. consumeDyCoupon needs the prepare response obtained from
 * getDyCouponInfo.
 */
package app.coupon;

import android.content.Context;

import e1.TradeNoGenerator;

import com.telvebex.core.domain.coupon.CouponType;
import com.telvebex.core.domain.coupon.DouyinCouponItem;
import com.telvebex.core.enums.Payway;
import com.telvebex.fwyzl.config.DebugConfig;
import com.telvebex.fwyzl.model.DouyinAmount;
import com.telvebex.fwyzl.model.DouyinPrepareResponse;
import com.telvebex.fwyzl.model.DouyinSku;
import com.telvebex.fwyzl.model.DouyinTimeCardInfo;
import com.telvebex.fwyzl.model.DouyinVerifyResponse;
import com.telvebex.fwyzl.model.DouyinVerifyResults;
import com.telvebex.fwyzl.saas.R;
import com.tencent.wcdb.core.Database;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import l2.DouyinCouponCallback;
import l2.DouyinCouponService;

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
 * Presenter that owns the requests it starts: each CouponApi call here passes this as its first
 * argument, and onDestroy hands the same reference to CouponApi.cancelRequest.
 */
public class DouyinCouponHandler extends BasePresenter implements DouyinCouponService {

    /**
     * Used to read mock raw resources, build the request context and load the failure message
     * strings.
     */
    private final Context context;

    /**
     * Each path through a public method ends in one call to the callback method matching that
     * method's name.
     */
    private final DouyinCouponCallback callback;

    public DouyinCouponHandler(Context context, DouyinCouponCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    /**
     * A non-null prepare response reaches the callback only together with success true, and that
     * response is the input consumeDyCoupon expects.
     */
    @Override
    public void getDyCouponInfo(final String tradeNo, final String douyinUserId,
                                final String couponCode) {
        // Mock mode parses the bundled fixture and reports synchronously on the calling thread; no
        // request is sent.
        if (DebugConfig.MockDyPrepareJson) {
            String responseString = FileUtils.readFileFromRaw(context,
                    R.raw.dy_coupon_prepare_success);
            Rslt<DouyinPrepareResponse> rslt = JsonUtil.defaultInstance().
                    fromJsonRsltObject(responseString, DouyinPrepareResponse.class);
            if (!rslt.isDefaultBizSuccess()) {
                callback.getDyCouponInfoCallback(null, tradeNo, douyinUserId, couponCode,
                        false, rslt.getMessage());
                return;
            }

            callback.getDyCouponInfoCallback(rslt.getData(), tradeNo, douyinUserId, couponCode,
                    true, rslt.getMessage());
            return;
        }

        // Transport failures report the error message from the HTTP layer; the Rslt message is
        // used only once a body has been parsed.
        CouponApi.dyCouponPrepareV2(this, requestContext(context), tradeNo, douyinUserId, couponCode,
                new ResponseCallback() {
                    @Override
                    public void onFailure(String errorMessage, Exception e, HttpResponse rsp) {
                        callback.getDyCouponInfoCallback(null, tradeNo, douyinUserId, couponCode,
                                false, errorMessage);
                    }

                    @Override
                    public boolean onSuccess(String responseContent, HttpResponse rsp) {
                        Rslt<DouyinPrepareResponse> rslt = JsonUtil.defaultInstance().
                                fromJsonRsltObject(responseContent, DouyinPrepareResponse.class);
                        // A business failure reports null data even if the envelope carried some,
                        // so callers can treat a non-null response as success.
                        if (!rslt.isDefaultBizSuccess()) {
                            callback.getDyCouponInfoCallback(null, tradeNo, douyinUserId, couponCode,
                                    false, rslt.getMessage());
                            return false;
                        }
                        callback.getDyCouponInfoCallback(rslt.getData(), tradeNo, douyinUserId,
                                couponCode, true, rslt.getMessage());
                        return false;
                    }
                });
    }

    /**
     * Verifies coupon certificates and records them as paid. It checks the prepare response,
     * reserves one pay flow per deal, then verifies through a fixture or the network. For each
     * verify result it builds a DouyinCouponItem and marks one reserved flow as paid. certsId,
     * remark, isCheckOut and requestCode are echoed to the callback unchanged.
     */
    @Override
    public void consumeDyCoupon(final Database database, final String tradeNo,
                                final DouyinPrepareResponse prepareResponse,
                                final List<String> certsId, final List<String> orgCertsId,
                                final String douyinUserId, final String storeId,
                                final String dealTradeNos, final boolean isCheckOut, final int requestCode) {
        // Normalised once so the same remark goes to the consume request and to every callback.
        final String remark = StringUtils.notNullString(dealTradeNos);
        // Created before any check so even the early failure callbacks receive an empty list
        // rather than null; it is filled only after a successful verify.
        final List<DouyinCouponItem> couponItems = new ArrayList<>();
        // Without a prepare response the certificate sku and amount cannot be read, so the call
        // fails with coupon_prepare_failed before any pay flow is reserved.
        if (prepareResponse == null) {
            callback.consumeDyCouponCallback(null, tradeNo, certsId, remark, couponItems, null,
                    false, context.getString(R.string.coupon_prepare_failed), isCheckOut, requestCode);
            return;
        }

        // Reserve one pay flow number per deal before consuming
        final int dealQuantity = StringUtils.parseToInt(douyinUserId, 1);
        // dealQuantity is parsed from douyinUserId with 1 as fallback. push adds at the head and
        // pop takes from the head, so numbers come back reversed: reserving A, B, C hands C to the
        // first verify result, B to the second and A to the third.
        final Deque<String> orderPayUniqueFlowNos = new ArrayDeque<>(dealQuantity);
        for (int i = 0; i < dealQuantity; i++) {
            String orderPayUniqueFlowNo = TradeNoGenerator.genTradeNo();
            // Each reservation is stored against tradeNo with an empty second argument; the first
            // failed reservation ends the method with op_failed, and no verify request is sent.
            if (!PayFlowManager.getDefaultManager()
                    .addPayFlowPrepare(database, tradeNo, StringUtils.emptyString(),
                            orderPayUniqueFlowNo).isDefaultBizSuccess()) {
                callback.consumeDyCouponCallback(null, tradeNo, certsId, remark, couponItems,
                        null, false, context.getString(R.string.op_failed), isCheckOut, requestCode);
                return;
            }
            orderPayUniqueFlowNos.push(orderPayUniqueFlowNo);
        }

        // Mock mode still reserves real pay flows above; only the verify response is read from raw
        // resources.
        if (DebugConfig.MockDyConsumJson) {
            String responseString;
            // A douyinUserId of exactly "1" selects the single-certificate fixture, matching a
            // dealQuantity of 1; any other value uses the multi-certificate fixture.
            if ("1".equals(douyinUserId)) {
                responseString = FileUtils.readFileFromRaw(context,
                        R.raw.dy_coupon_consume_one_success);
            } else {
                responseString = FileUtils.readFileFromRaw(context,
                        R.raw.dy_coupon_consume_success);
            }
            Rslt<DouyinVerifyResponse> rslt = JsonUtil.defaultInstance().
                    fromJsonRsltObject(responseString, DouyinVerifyResponse.class);
            if (!rslt.isDefaultBizSuccess()) {
                callback.consumeDyCouponCallback(null, tradeNo, certsId, remark, couponItems,
                        null, false, rslt.getMessage(), isCheckOut, requestCode);
                return;
            }

            // Only the first certificate of the prepare response supplies sku, amount and time
            // card, so every verify result is priced the same; an empty certificates list makes
            // get(0) throw IndexOutOfBoundsException.
            List<DouyinVerifyResults> verifyResults = rslt.getData().data.verify_results;
            DouyinSku sku = prepareResponse.data.certificates.get(0).sku;
            DouyinAmount amount = prepareResponse.data.certificates.get(0).amount;
            DouyinTimeCardInfo timeCardInfo =
                    prepareResponse.data.certificates.get(0).time_card;
            if (verifyResults != null) {
                // The size argument is only an initial capacity; the builder collects the origin
                // codes, each one followed by a comma.
                StringBuilder accountCertIdBuilder = new StringBuilder(verifyResults.size());
                for (DouyinVerifyResults verifyResult : verifyResults) {
                    DouyinCouponItem couponItem = new DouyinCouponItem();
                    couponItem.couponType = CouponType.Douyin;
                    couponItem.certificateId = verifyResult.certificate_id;
                    couponItem.couponCode = verifyResult.origin_code;
                    couponItem.verifyId = verifyResult.verify_id;
                    couponItem.orderId = verifyResult.order_id;
                    String douyinMarketPrice;
                    if (timeCardInfo != null) {
                        // A time card spreads the sku market price over its uses with integer
                        // division in fen: 1000 / 3 gives 333 per item and drops the remainder,
                        // and a times_count of 0 throws ArithmeticException.
                        int everyPrice = sku.market_price / timeCardInfo.times_count;
                        douyinMarketPrice = StringUtils.convertFenToYuan(everyPrice);
                    } else {
                        douyinMarketPrice = StringUtils.convertFenToYuan(sku.market_price);
                    }
                    // The market price goes from fen to a yuan string and back to a double, with 0
                    // as the parse fallback.
                    couponItem.marketPrice = StringUtils.parseToDouble(douyinMarketPrice, 0);
                    // The pay amount comes from the prepare response, not from the verify result,
                    // so it is identical for every item.
                    couponItem.payAmount = StringUtils.parseToDouble(
                            StringUtils.convertFenToYuan(amount.coupon_pay_amount), 0);
                    // Each verify result consumes one reserved number. More results than
                    // dealQuantity empties the deque and pop throws NoSuchElementException; fewer
                    // results leaves numbers unassigned.
                    couponItem.orderPayUniqueFlowNo = orderPayUniqueFlowNos.pop();
                    couponItems.add(couponItem);
                    // Marks the popped flow as paid under Payway.DouyinCoupon. It records the
                    // coupon code, verify id, certificate id, per-item market price, pay amount
                    // and third sku id, plus the whole dealQuantity rather than a per-item count.
                    PayFlowManager.getDefaultManager().updateDyCouponPaySuccess(
                            database, verifyResult.origin_code, verifyResult.verify_id,
                            verifyResult.certificate_id, douyinMarketPrice,
                            couponItem.orderPayUniqueFlowNo, isCheckOut,
                            StringUtils.convertFenToYuan(amount.coupon_pay_amount),
                            sku.third_sku_id, dealQuantity, Payway.DouyinCoupon);
                    accountCertIdBuilder.append(verifyResult.origin_code).append(",");
                }
                // The account cert id is the comma-joined origin codes, e.g. "c1,c2," before
                // safeTrimLastChar removes its last character.
                callback.consumeDyCouponCallback(rslt.getData(), tradeNo, certsId, remark,
                        couponItems, StringUtils.safeTrimLastChar(accountCertIdBuilder.toString()),
                        true, rslt.getMessage(), isCheckOut, requestCode);
                return;
            }
            // A successful verify with no results list still counts as success, with an empty
            // account cert id and an empty item list.
            callback.consumeDyCouponCallback(rslt.getData(), tradeNo, certsId, remark,
                    couponItems, StringUtils.emptyString(), true, rslt.getMessage(),
                    isCheckOut, requestCode);
            return;
        }

        // The request sends tradeNo, certificate ids, original certificate ids, storeId and
        // remark; dealQuantity and the reserved flow numbers stay local and are used only when the
        // response arrives.
        CouponApi.dyCouponConsumeV2(this, requestContext(context), tradeNo, certsId, orgCertsId, storeId,
                remark, new ResponseCallback() {
                    @Override
                    public void onFailure(String errorMessage, Exception e, HttpResponse rsp) {
                        callback.consumeDyCouponCallback(null, tradeNo, certsId, remark, couponItems,
                                null, false, errorMessage, isCheckOut, requestCode);
                    }

                    @Override
                    public boolean onSuccess(String responseContent, HttpResponse rsp) {
                        Rslt<DouyinVerifyResponse> rslt = JsonUtil.defaultInstance().
                                fromJsonRsltObject(responseContent, DouyinVerifyResponse.class);
                        if (!rslt.isDefaultBizSuccess()) {
                            callback.consumeDyCouponCallback(null, tradeNo, certsId, remark,
                                    couponItems, null, false, rslt.getMessage(),
                                    isCheckOut, requestCode);
                            return false;
                        }

                        // Same mapping as the mock path: each verify result becomes an item priced
                        // from certificate 0 and tied to one popped flow number.
                        List<DouyinVerifyResults> verifyResults = rslt.getData().data.verify_results;
                        DouyinSku sku = prepareResponse.data.certificates.get(0).sku;
                        DouyinAmount amount = prepareResponse.data.certificates.get(0).amount;
                        DouyinTimeCardInfo timeCardInfo =
                                prepareResponse.data.certificates.get(0).time_card;
                        if (verifyResults != null) {
                            StringBuilder accountCertIdBuilder = new StringBuilder(verifyResults.size());
                            for (DouyinVerifyResults verifyResult : verifyResults) {
                                DouyinCouponItem couponItem = new DouyinCouponItem();
                                couponItem.couponType = CouponType.Douyin;
                                // The certificate id comes from the verify result.
                                couponItem.certificateId = verifyResult.certificate_id;
                                couponItem.couponCode = verifyResult.origin_code;
                                couponItem.verifyId = verifyResult.verify_id;
                                couponItem.orderId = verifyResult.order_id;
                                String douyinMarketPrice;
                                if (timeCardInfo != null) {
                                    // Per-use price example: market_price 600 fen with times_count
                                    // 2 records 300 fen on each item.
                                    int everyPrice = sku.market_price / timeCardInfo.times_count;
                                    douyinMarketPrice = StringUtils.convertFenToYuan(everyPrice);
                                } else {
                                    douyinMarketPrice = StringUtils.convertFenToYuan(sku.market_price);
                                }
                                couponItem.marketPrice = StringUtils.parseToDouble(douyinMarketPrice, 0);
                                couponItem.payAmount = StringUtils.parseToDouble(
                                        StringUtils.convertFenToYuan(amount.coupon_pay_amount), 0);
                                // Pop order is the reverse of reservation order, so the first
                                // verify result gets the last reserved flow number.
                                couponItem.orderPayUniqueFlowNo = orderPayUniqueFlowNos.pop();
                                couponItems.add(couponItem);
                                PayFlowManager.getDefaultManager().updateDyCouponPaySuccess(
                                        database, verifyResult.origin_code, verifyResult.verify_id,
                                        verifyResult.certificate_id, douyinMarketPrice,
                                        couponItem.orderPayUniqueFlowNo, isCheckOut,
                                        StringUtils.convertFenToYuan(amount.coupon_pay_amount),
                                        sku.third_sku_id, dealQuantity, Payway.DouyinCoupon);
                                accountCertIdBuilder.append(verifyResult.origin_code).append(",");
                            }
                            callback.consumeDyCouponCallback(rslt.getData(), tradeNo, certsId, remark,
                                    couponItems, StringUtils.safeTrimLastChar(accountCertIdBuilder.toString()),
                                    true, rslt.getMessage(), isCheckOut, requestCode);
                        } else {
                            // Null verify_results still reports success, with no items and an
                            // empty account cert id.
                            callback.consumeDyCouponCallback(rslt.getData(), tradeNo, certsId, remark,
                                    couponItems, StringUtils.emptyString(), true, rslt.getMessage(),
                                    isCheckOut, requestCode);
                        }
                        return false;
                    }
                });
    }

    /**
     * Called only from success branches, so a failed cancellation leaves the local pay flow as it
     * was.
     */
    private void cancelPayFlow(Database database, String orderPayUniqueFlowNo) {
        PayFlowManager.getDefaultManager().cancelPayFlow(database, orderPayUniqueFlowNo);
    }

    /**
     * Cancels each number in list order; an empty list does nothing.
     */
    private void cancelPayFlows(Database database, List<String> orderPayUniqueFlowNos) {
        for (int i = 0; i < orderPayUniqueFlowNos.size(); i++) {
            cancelPayFlow(database, orderPayUniqueFlowNos.get(i));
        }
    }

    /**
     * verifyId and orderId identify the verification on the platform. orderPayUniqueFlowNo names
     * the local pay flow, matching the field of that name on the items built by consumeDyCoupon.
     */
    @Override
    public void cancelDyCoupon(final Database database, final String tradeNo,
                               final String orderPayUniqueFlowNo, final String verifyId,
                               final String orderId, final boolean isCheckOut,
                               final int requestCode) {
        // Mock mode parses the bundled cancel fixture and applies the same success rule as the
        // network path.
        if (DebugConfig.MockDyCancelJson) {
            String responseString = FileUtils.readFileFromRaw(context,
                    R.raw.dy_coupon_cancel_success);
            Rslt<String> rslt = JsonUtil.defaultInstance().
                    fromJsonRsltObject(responseString, String.class);
            // The local pay flow is cancelled before the callback fires, so a success callback
            // sees the database already updated.
            if (rslt.isDefaultBizSuccess()) {
                cancelPayFlow(database, orderPayUniqueFlowNo);
            }
            callback.cancelDyCouponCallback(tradeNo, rslt.isDefaultBizSuccess(),
                    rslt.getMessage(), isCheckOut, requestCode);
            return;
        }

        // onFailure leaves the local pay flow untouched and reports false with the transport
        // message.
        CouponApi.dyCouponCancelV2(this, requestContext(context), tradeNo, verifyId, orderId,
                new ResponseCallback() {
                    @Override
                    public void onFailure(String errorMessage, Exception e, HttpResponse rsp) {
                        callback.cancelDyCouponCallback(tradeNo, false, errorMessage, isCheckOut,
                                requestCode);
                    }

                    @Override
                    public boolean onSuccess(String responseContent, HttpResponse rsp) {
                        Rslt<String> rslt = JsonUtil.defaultInstance().
                                fromJsonRsltObject(responseContent, String.class);
                        if (rslt.isDefaultBizSuccess()) {
                            cancelPayFlow(database, orderPayUniqueFlowNo);
                        }
                        callback.cancelDyCouponCallback(tradeNo, rslt.isDefaultBizSuccess(),
                                rslt.getMessage(), isCheckOut, requestCode);
                        return false;
                    }
                });
    }

    /**
     * Cancels several verifications of one order in a single request. On a business success every
     * given flow number is cancelled locally; extra is handed back to the callback untouched.
     */
    @Override
    public void batchCancelDyCoupon(final Database database, final String tradeNo,
                                    final List<String> orderPayUniqueFlowNos,
                                    final String orderId, final List<String> verifyIds,
                                    List<String> accountCertIds,
                                    final boolean isCheckOut, final int requestCode,
                                    final Object extra) {
        if (DebugConfig.MockDyCancelJson) {
            String responseString = FileUtils.readFileFromRaw(context,
                    R.raw.dy_coupon_cancel_success);
            Rslt<String> rslt = JsonUtil.defaultInstance().
                    fromJsonRsltObject(responseString, String.class);
            if (rslt.isDefaultBizSuccess()) {
                cancelPayFlows(database, orderPayUniqueFlowNos);
            }
            callback.batchCancelDyCouponCallback(tradeNo, rslt.isDefaultBizSuccess(),
                    rslt.getMessage(), isCheckOut, requestCode, extra);
            return;
        }

        // Only the order id and verify ids go to the platform; the flow numbers are used locally
        // after the response.
        CouponApi.dyCouponBatchCancelV2(this, requestContext(context), tradeNo, orderId,
                verifyIds, new ResponseCallback() {
                    @Override
                    public void onFailure(String errorMessage, Exception e, HttpResponse rsp) {
                        callback.batchCancelDyCouponCallback(tradeNo, false, errorMessage,
                                isCheckOut, requestCode, extra);
                    }

                    @Override
                    public boolean onSuccess(String responseContent, HttpResponse rsp) {
                        Rslt<String> rslt = JsonUtil.defaultInstance().
                                fromJsonRsltObject(responseContent, String.class);
                        // A business failure cancels none of the local flows, not even part of the
                        // list.
                        if (rslt.isDefaultBizSuccess()) {
                            cancelPayFlows(database, orderPayUniqueFlowNos);
                        }
                        callback.batchCancelDyCouponCallback(tradeNo, rslt.isDefaultBizSuccess(),
                                rslt.getMessage(), isCheckOut, requestCode, extra);
                        return false;
                    }
                });
    }

    /**
     * Passes the same reference that every CouponApi call in this class was started with.
     */
    @Override
    public void onDestroy() {
        CouponApi.cancelRequest(this);
    }
}
