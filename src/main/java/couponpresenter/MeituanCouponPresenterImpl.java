/*
 * Looks up, consumes and cancels Meituan coupons through CouponApi and reports every outcome to a
 * DouyinCouponCallback. It keeps the shop's used-coupon list in the preference store of
 * UsedCouponPresenter. consumeMtCoupon needs the MeituanCouponPrepare from an earlier
 * getMtCouponInfo and sends nothing without it. Successful consumes append one item per returned
 * code, successful cancels remove items by code, and failures report the list as stored.
 */
package couponpresenter;

import android.content.Context;

import com.telvebex.core.domain.Rslt;
import com.telvebex.core.domain.coupon.CouponType;
import com.telvebex.core.domain.coupon.MeituanCouponItem;
import com.telvebex.fwyzl.model.MeituanCouponConsume;
import com.telvebex.fwyzl.model.MeituanCouponPrepare;
import com.telvebex.fwyzl.saas.R;

import java.util.ArrayList;
import java.util.List;

import couponcontract.DouyinCouponCallback;
import couponcontract.MeituanCouponService;
import couponimpl.UsedCouponPresenter;
import e1.TradeNoGenerator;
import http.HttpResponse;
import http.ResponseCallback;
import order.CouponApi;
import util.JsonUtil;
import util.StringUtils;

/**
 * Meituan coupons on the pay screens, with the used-coupon list of UsedCouponPresenter. In the
 * consume callback the fifth argument is the used list after the change and the sixth the
 * coupons of this consume.
 */
public class MeituanCouponPresenterImpl extends UsedCouponPresenter<MeituanCouponItem> implements MeituanCouponService {
    /**
     * Each reply checks this for null first; without a view the stored list still changes but
     * nothing is reported.
     */
    private DouyinCouponCallback view;

    public MeituanCouponPresenterImpl(Context context, DouyinCouponCallback view) {
        // The "mt_" prefix keeps this shop's Meituan list apart from the "dy_" Douyin list under
        // the same dogNo.
        super(context, "mt_", MeituanCouponItem.class);
        this.view = view;
    }

    @Override
    protected double faceValue(MeituanCouponItem item) {
        // getUsedCouponListTotalAmt sums dealValue, which is taken from the consume reply, and not
        // dealPrice from the prepare response.
        return item.dealValue;
    }

    @Override
    public List<MeituanCouponItem> deleteFromLocalStorage(String dogNo, String couponCode) {
        // Every stored entry whose code equals couponCode is removed, with both sides passed
        // through notNullString first, so duplicates all go.
        return deleteFromLocalStorage(dogNo,
                item -> StringUtils.notNullString(item.couponCode).equals(StringUtils.notNullString(couponCode)));
    }

    @Override
    public void getMtCouponInfo(final String dogNo, final String couponCode) {
        // This presenter is the request owner, and onDestroy cancels requests by that owner.
        CouponApi.mtCouponPrepare(this, requestContext(context), dogNo, couponCode, new ResponseCallback() {
            @Override
            public boolean onSuccess(String resp, HttpResponse response) {
                Rslt<MeituanCouponPrepare> rslt = JsonUtil.defaultInstance().fromJsonRsltObject(resp, MeituanCouponPrepare.class);
                if (view != null) {
                    // Data is handed on only on business success; otherwise prepare is null and
                    // the server message comes with it.
                    view.getMtCouponInfoCallback(rslt.isDefaultBizSuccess() ? rslt.getData() : null, dogNo, couponCode,
                            rslt.isDefaultBizSuccess(), rslt.getMessage());
                }
                return false;
            }

            @Override
            public void onFailure(String resp, Exception e, HttpResponse response) {
                if (view != null) {
                    // On transport failure the raw response text is passed as the message.
                    view.getMtCouponInfoCallback(null, dogNo, couponCode, false, resp);
                }
            }
        });
    }

    /**
     * Consumes count coupons of the prepared deal; each code the service returns becomes a used
     * coupon.
     */
    @Override
    public void consumeMtCoupon(final String dogNo, final MeituanCouponPrepare prepareResponse, final String couponCode,
                                final String count, final boolean isCheckOut, final int requestCode) {
        // Only a null prepare is refused here; its contents are not checked, and in that case no
        // request is sent.
        if (prepareResponse == null) {
            if (view != null) {
                view.consumeMtCouponCallback(null, dogNo, couponCode, count, getUsedCouponList(dogNo), new ArrayList<>(),
                        StringUtils.emptyString(), false, context.getString(R.string.coupon_prepare_failed), isCheckOut,
                        requestCode);
            }
            return;
        }
        // dogNo fills three argument slots, and a trade number is generated on every call, so a
        // repeated consume sends a newly generated one.
        CouponApi.mtCouponConsume(this, requestContext(context), dogNo, couponCode, count, dogNo, dogNo,
                TradeNoGenerator.genTradeNo(), new ResponseCallback() {
                    @Override
                    public boolean onSuccess(String resp, HttpResponse response) {
                        Rslt<MeituanCouponConsume> rslt = JsonUtil.defaultInstance().fromJsonRsltObject(resp, MeituanCouponConsume.class);
                        // A business failure or empty data leaves the stored list untouched and
                        // reports the server message.
                        if (!rslt.isDefaultBizSuccess() || rslt.getData() == null) {
                            if (view != null) {
                                view.consumeMtCouponCallback(null, dogNo, couponCode, count, getUsedCouponList(dogNo),
                                        new ArrayList<>(), StringUtils.emptyString(), false, rslt.getMessage(), isCheckOut,
                                        requestCode);
                            }
                            return false;
                        }
                        MeituanCouponConsume consume = rslt.getData();
                        List<MeituanCouponItem> consumed = new ArrayList<>();
                        // A null couponCodes list still counts as success, with nothing added and
                        // an empty code string.
                        if (consume.couponCodes != null) {
                            for (String code : consume.couponCodes) {
                                MeituanCouponItem item = new MeituanCouponItem();
                                item.couponType = CouponType.Meituan;
                                item.couponCode = code;
                                item.dealTitle = consume.dealTitle;
                                item.dealValue = consume.dealValue;
                                // Title and value come from the consume reply, while the price
                                // comes from the prepare response.
                                item.dealPrice = prepareResponse.dealPrice;
                                consumed.add(item);
                            }
                        }
                        // The stored list is read again at reply time so that entries saved in the
                        // meantime are kept, and the new items are appended; the save result is
                        // not checked.
                        List<MeituanCouponItem> used = getUsedCouponList(dogNo);
                        used.addAll(consumed);
                        saveUsedCouponList(dogNo, used);
                        if (view != null) {
                            // Codes are joined with commas; for example, two codes give "C1,C2".
                            String codes = consume.couponCodes == null ? "" : String.join(",", consume.couponCodes);
                            view.consumeMtCouponCallback(consume, dogNo, couponCode, count, used, consumed, codes, true,
                                    rslt.getMessage(), isCheckOut, requestCode);
                        }
                        return false;
                    }

                    @Override
                    public void onFailure(String resp, Exception e, HttpResponse response) {
                        if (view != null) {
                            view.consumeMtCouponCallback(null, dogNo, couponCode, count, getUsedCouponList(dogNo),
                                    new ArrayList<>(), StringUtils.emptyString(), false, resp, isCheckOut, requestCode);
                        }
                    }
                });
    }

    /**
     * Cancels a used coupon on the Meituan side; on success it leaves the used list. extra comes
     * back unchanged.
     */
    @Override
    public void cancelMtCoupon(final String dogNo, final String couponCode, final boolean isCheckOut, final int requestCode,
                               final Object extra) {
        // extra is not sent to the server; it is only handed back in the cancel reply.
        CouponApi.mtCouponCancel(this, requestContext(context), dogNo, couponCode, dogNo, dogNo, new ResponseCallback() {
            @Override
            public boolean onSuccess(String resp, HttpResponse response) {
                Rslt<String> rslt = JsonUtil.defaultInstance().fromJsonRsltObject(resp, String.class);
                // On business success the matching entries leave the stored list; otherwise the
                // list is reported as it was.
                List<MeituanCouponItem> used = rslt.isDefaultBizSuccess()
                        ? deleteFromLocalStorage(dogNo, couponCode) : getUsedCouponList(dogNo);
                if (view != null) {
                    view.cancelMtCouponCallback(dogNo, couponCode, used, rslt.isDefaultBizSuccess(), rslt.getMessage(),
                            isCheckOut, requestCode, extra);
                }
                return false;
            }

            @Override
            public void onFailure(String resp, Exception e, HttpResponse response) {
                if (view != null) {
                    // A transport failure leaves the stored list unchanged and reports the
                    // response text.
                    view.cancelMtCouponCallback(dogNo, couponCode, getUsedCouponList(dogNo), false, resp, isCheckOut,
                            requestCode, extra);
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
