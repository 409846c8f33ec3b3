/*
 * Looks up, consumes and cancels Douyin coupons through CouponApi and reports every outcome to a
 * CouponCallback. It keeps the shop's used-coupon list in the preference store of
 * UsedCouponPresenter. A consume relies on the DouyinPrepareResponse from an earlier
 * getDyCouponInfo, because the prices of the new used coupons come from it. Successful consumes
 * append to the stored list and successful cancels remove from it, while failures report the list
 * as stored. onDestroy cancels the requests this presenter started.
 */
package couponimpl;

import android.content.Context;

import com.telvebex.core.domain.Rslt;
import com.telvebex.core.domain.coupon.CouponType;
import com.telvebex.core.domain.coupon.DouyinCouponItem;
import com.telvebex.fwyzl.model.DouyinPrepareResponse;
import com.telvebex.fwyzl.model.DouyinSku;
import com.telvebex.fwyzl.model.DouyinVerifyResponse;
import com.telvebex.fwyzl.model.DouyinVerifyResults;
import com.telvebex.fwyzl.saas.R;

import java.util.ArrayList;
import java.util.List;

import coupon.CouponPresenter;
import couponcontract.CouponCallback;
import http.HttpResponse;
import http.ResponseCallback;
import order.CouponApi;
import util.JsonUtil;
import util.StringUtils;

/**
 * Douyin coupons on the pay screens, with the used-coupon list of UsedCouponPresenter. In the
 * consume callback the fifth argument is the used list after the change and the sixth the
 * coupons of this consume.
 */
public class CouponPresenterImpl extends UsedCouponPresenter<DouyinCouponItem> implements CouponPresenter {
    /**
     * Every reply checks this for null first; with no view, changes to the stored list still
     * happen but nothing is reported.
     */
    private CouponCallback view;

    public CouponPresenterImpl(Context context, CouponCallback view) {
        // The "dy_" prefix keeps this shop's Douyin list apart from the "mt_" Meituan list under
        // the same dogNo.
        super(context, "dy_", DouyinCouponItem.class);
        this.view = view;
    }

    @Override
    protected double faceValue(DouyinCouponItem item) {
        // getUsedCouponListTotalAmt sums this field, so a time card counts its per-use price and
        // not its full market price.
        return item.marketPrice;
    }

    @Override
    public List<DouyinCouponItem> deleteFromLocalStorage(String dogNo, String verifyId, String certificateId) {
        // An entry is removed only when both verifyId and certificateId match, with each side
        // passed through notNullString first. Every matching entry is removed, so duplicates all
        // go.
        return deleteFromLocalStorage(dogNo,
                item -> StringUtils.notNullString(item.verifyId).equals(StringUtils.notNullString(verifyId))
                        && StringUtils.notNullString(item.certificateId).equals(StringUtils.notNullString(certificateId)));
    }

    /**
     * The coupon is given by its code or by the url of its QR code.
     */
    @Override
    public void getDyCouponInfo(final String dogNo, final String code, final String url) {
        // Passing this as the request owner lets onDestroy cancel the request through
        // CouponApi.cancelRequest.
        CouponApi.dyCouponPrepareV2(this, requestContext(context), dogNo, code, url, new ResponseCallback() {
            @Override
            public boolean onSuccess(String resp, HttpResponse response) {
                Rslt<DouyinPrepareResponse> rslt = JsonUtil.defaultInstance().fromJsonRsltObject(resp, DouyinPrepareResponse.class);
                if (view != null) {
                    // Data is handed on only on business success; otherwise prepare is null and
                    // the server message comes with it.
                    view.getDyCouponInfoCallback(rslt.isDefaultBizSuccess() ? rslt.getData() : null, dogNo, code, url,
                            rslt.isDefaultBizSuccess(), rslt.getMessage());
                }
                return false;
            }

            @Override
            public void onFailure(String resp, Exception e, HttpResponse response) {
                if (view != null) {
                    // On transport failure the raw response text is passed as the message.
                    view.getDyCouponInfoCallback(null, dogNo, code, url, false, resp);
                }
            }
        });
    }

    /**
     * Each verified certificate becomes a used coupon priced from the prepared sku: a time card's
     * market price is split over its uses.
     */
    @Override
    public void consumeDyCoupon(final String dogNo, final DouyinPrepareResponse prepareResponse, final List<String> certsId,
                                List<String> orgCertsId, final String useCount, String verifyToken, String storeId,
                                final boolean isCheckOut, final int requestCode) {
        // Without a prepared response that lists certificates there is nothing to price, so the
        // consume fails locally and no request is sent.
        if (prepareResponse == null || prepareResponse.data == null || prepareResponse.data.certificates.isEmpty()) {
            if (view != null) {
                // Failure replies report the stored list unchanged and an empty consumed list.
                view.consumeDyCouponCallback(null, dogNo, certsId, useCount, getUsedCouponList(dogNo), new ArrayList<>(),
                        StringUtils.emptyString(), false, context.getString(R.string.coupon_prepare_failed), isCheckOut,
                        requestCode);
            }
            return;
        }
        CouponApi.dyCouponConsumeV2(this, requestContext(context), dogNo, certsId, orgCertsId, verifyToken, storeId,
                new ResponseCallback() {
                    @Override
                    public boolean onSuccess(String resp, HttpResponse response) {
                        Rslt<DouyinVerifyResponse> rslt = JsonUtil.defaultInstance().fromJsonRsltObject(resp, DouyinVerifyResponse.class);
                        // A business failure, or a reply without its inner data, leaves the stored
                        // list untouched.
                        if (!rslt.isDefaultBizSuccess() || rslt.getData() == null || rslt.getData().data == null) {
                            if (view != null) {
                                view.consumeDyCouponCallback(null, dogNo, certsId, useCount, getUsedCouponList(dogNo),
                                        new ArrayList<>(), StringUtils.emptyString(), false, rslt.getMessage(), isCheckOut,
                                        requestCode);
                            }
                            return false;
                        }
                        // Only the first prepared certificate prices the results, so every coupon
                        // of this consume gets the same market price and pay amount.
                        DouyinPrepareResponse.Certificate certificate = prepareResponse.data.certificates.get(0);
                        DouyinSku sku = certificate.sku;
                        long marketFen = sku.market_price;
                        // Integer division splits a time card over its uses and drops the
                        // remainder; for example, 1000 fen over 3 uses gives 333 fen per coupon.
                        if (certificate.time_card != null && certificate.time_card.times_count > 0) {
                            marketFen = sku.market_price / certificate.time_card.times_count;
                        }
                        // The fen figure is converted to yuan text and parsed back to a double,
                        // falling back to 0 if it cannot be parsed.
                        double marketPrice = StringUtils.parseToDouble(StringUtils.convertFenToYuan(marketFen), 0);
                        // Without an amount block the pay amount is 0.
                        double payAmount = certificate.amount == null ? 0
                                : StringUtils.parseToDouble(StringUtils.convertFenToYuan(certificate.amount.coupon_pay_amount), 0);

                        List<DouyinCouponItem> consumed = new ArrayList<>();
                        List<String> codes = new ArrayList<>();
                        List<DouyinVerifyResults> results = rslt.getData().data.verify_results;
                        // A missing verify_results list still counts as success, with nothing
                        // added and an empty code string.
                        if (results != null) {
                            for (DouyinVerifyResults result : results) {
                                DouyinCouponItem item = new DouyinCouponItem();
                                item.couponType = CouponType.Douyin;
                                item.couponCode = result.origin_code;
                                item.verifyId = result.verify_id;
                                item.certificateId = result.certificate_id;
                                item.orderId = result.order_id;
                                item.marketPrice = marketPrice;
                                item.payAmount = payAmount;
                                consumed.add(item);
                                codes.add(result.origin_code);
                            }
                        }
                        // The stored list is read again at reply time, so coupons saved in the
                        // meantime are kept before these are appended.
                        List<DouyinCouponItem> used = getUsedCouponList(dogNo);
                        used.addAll(consumed);
                        // The save result is not checked, and the reply reports success either
                        // way.
                        saveUsedCouponList(dogNo, used);
                        if (view != null) {
                            // extInfo joins the origin codes with commas; for example, two coupons
                            // give "A1,B2".
                            view.consumeDyCouponCallback(rslt.getData(), dogNo, certsId, useCount, used, consumed,
                                    String.join(",", codes), true, rslt.getMessage(), isCheckOut, requestCode);
                        }
                        return false;
                    }

                    @Override
                    public void onFailure(String resp, Exception e, HttpResponse response) {
                        if (view != null) {
                            view.consumeDyCouponCallback(null, dogNo, certsId, useCount, getUsedCouponList(dogNo),
                                    new ArrayList<>(), StringUtils.emptyString(), false, resp, isCheckOut, requestCode);
                        }
                    }
                });
    }

    /**
     * Cancels a used coupon on the Douyin side; on success it leaves the used list.
     */
    @Override
    public void cancelDyCoupon(final String dogNo, final String verifyId, final String certificateId, final boolean isCheckOut,
                               final int requestCode) {
        CouponApi.dyCouponCancelV2(this, requestContext(context), dogNo, verifyId, certificateId, new ResponseCallback() {
            @Override
            public boolean onSuccess(String resp, HttpResponse response) {
                Rslt<String> rslt = JsonUtil.defaultInstance().fromJsonRsltObject(resp, String.class);
                // On business success the matching entries leave the stored list and the rest is
                // reported; otherwise the list stays as it was.
                List<DouyinCouponItem> used = rslt.isDefaultBizSuccess()
                        ? deleteFromLocalStorage(dogNo, verifyId, certificateId) : getUsedCouponList(dogNo);
                if (view != null) {
                    view.cancelDyCouponCallback(dogNo, verifyId, certificateId, used, rslt.isDefaultBizSuccess(),
                            rslt.getMessage(), isCheckOut, requestCode);
                }
                return false;
            }

            @Override
            public void onFailure(String resp, Exception e, HttpResponse response) {
                if (view != null) {
                    // A transport failure leaves the stored list unchanged and reports the
                    // response text.
                    view.cancelDyCouponCallback(dogNo, verifyId, certificateId, getUsedCouponList(dogNo), false, resp,
                            isCheckOut, requestCode);
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        // Cancels requests that were sent with this presenter as owner.
        CouponApi.cancelRequest(this);
    }
}
