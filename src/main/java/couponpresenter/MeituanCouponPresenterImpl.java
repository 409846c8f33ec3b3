package couponpresenter;

import android.content.Context;
import android.content.SharedPreferences;

import com.telvebex.core.domain.Rslt;
import com.telvebex.core.domain.coupon.CouponType;
import com.telvebex.core.domain.coupon.MeituanCouponItem;
import com.telvebex.fwyzl.model.MeituanCouponConsume;
import com.telvebex.fwyzl.model.MeituanCouponPrepare;
import com.telvebex.fwyzl.saas.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import couponcontract.DouyinCouponCallback;
import couponcontract.MeituanCouponService;
import e1.TradeNoGenerator;
import http.HttpResponse;
import http.ResponseCallback;
import order.CouponApi;
import presenter.BasePresenter;
import util.JsonUtil;
import util.NumberFormatUtil;
import util.StringUtils;

/**
 * Meituan coupons on the pay screens. The coupons used on the current bill are kept per shop in
 * the app's preferences, so every pay screen sees the same list. In the consume callback the
 * fifth argument is the used list after the change and the sixth the coupons of this consume.
 */
public class MeituanCouponPresenterImpl extends BasePresenter implements MeituanCouponService {
    private static final String PREFS = "used_coupons";

    private Context context;
    private DouyinCouponCallback view;

    public MeituanCouponPresenterImpl(Context context, DouyinCouponCallback view) {
        this.context = context;
        this.view = view;
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static String key(String dogNo) {
        return "mt_" + dogNo;
    }

    private boolean saveUsedCouponList(String dogNo, List<MeituanCouponItem> list) {
        return prefs().edit().putString(key(dogNo), JsonUtil.toJson(list)).commit();
    }

    /**
     * A stored list that cannot be read is dropped.
     */
    @Override
    public void initUsedCouponList(String dogNo) {
        String json = prefs().getString(key(dogNo), null);
        if (json == null) {
            return;
        }
        try {
            JsonUtil.defaultInstance().fromJsonArray(json, MeituanCouponItem.class);
        } catch (RuntimeException e) {
            clearUsedCouponList(dogNo);
        }
    }

    @Override
    public List<MeituanCouponItem> getUsedCouponList(String dogNo) {
        List<MeituanCouponItem> list = null;
        String json = prefs().getString(key(dogNo), null);
        if (json != null) {
            try {
                list = JsonUtil.defaultInstance().fromJsonArray(json, MeituanCouponItem.class);
            } catch (RuntimeException e) {
                list = null;
            }
        }
        return list == null ? new ArrayList<>() : list;
    }

    /**
     * The face values of the used coupons, two decimals.
     */
    @Override
    public String getUsedCouponListTotalAmt(String dogNo) {
        double total = 0;
        for (MeituanCouponItem item : getUsedCouponList(dogNo)) {
            total += item.dealValue;
        }
        return NumberFormatUtil.formatNum(total, 2, false);
    }

    @Override
    public boolean clearUsedCouponList(String dogNo) {
        return prefs().edit().remove(key(dogNo)).commit();
    }

    /**
     * Forgets a used coupon on this device only; returns the list left.
     */
    @Override
    public List<MeituanCouponItem> deleteFromLocalStorage(String dogNo, String couponCode) {
        List<MeituanCouponItem> list = getUsedCouponList(dogNo);
        Iterator<MeituanCouponItem> it = list.iterator();
        while (it.hasNext()) {
            if (StringUtils.notNullString(it.next().couponCode).equals(StringUtils.notNullString(couponCode))) {
                it.remove();
            }
        }
        saveUsedCouponList(dogNo, list);
        return list;
    }

    @Override
    public void getMtCouponInfo(final String dogNo, final String couponCode) {
        CouponApi.mtCouponPrepare(this, requestContext(context), dogNo, couponCode, new ResponseCallback() {
            @Override
            public boolean onSuccess(String resp, HttpResponse response) {
                Rslt<MeituanCouponPrepare> rslt = JsonUtil.defaultInstance().fromJsonRsltObject(resp, MeituanCouponPrepare.class);
                if (view != null) {
                    view.getMtCouponInfoCallback(rslt.isDefaultBizSuccess() ? rslt.getData() : null, dogNo, couponCode,
                            rslt.isDefaultBizSuccess(), rslt.getMessage());
                }
                return false;
            }

            @Override
            public void onFailure(String resp, Exception e, HttpResponse response) {
                if (view != null) {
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
        if (prepareResponse == null) {
            if (view != null) {
                view.consumeMtCouponCallback(null, dogNo, couponCode, count, getUsedCouponList(dogNo), new ArrayList<>(),
                        StringUtils.emptyString(), false, context.getString(R.string.coupon_prepare_failed), isCheckOut,
                        requestCode);
            }
            return;
        }
        CouponApi.mtCouponConsume(this, requestContext(context), dogNo, couponCode, count, dogNo, dogNo,
                TradeNoGenerator.genTradeNo(), new ResponseCallback() {
                    @Override
                    public boolean onSuccess(String resp, HttpResponse response) {
                        Rslt<MeituanCouponConsume> rslt = JsonUtil.defaultInstance().fromJsonRsltObject(resp, MeituanCouponConsume.class);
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
                        if (consume.couponCodes != null) {
                            for (String code : consume.couponCodes) {
                                MeituanCouponItem item = new MeituanCouponItem();
                                item.couponType = CouponType.Meituan;
                                item.couponCode = code;
                                item.dealTitle = consume.dealTitle;
                                item.dealValue = consume.dealValue;
                                item.dealPrice = prepareResponse.dealPrice;
                                consumed.add(item);
                            }
                        }
                        List<MeituanCouponItem> used = getUsedCouponList(dogNo);
                        used.addAll(consumed);
                        saveUsedCouponList(dogNo, used);
                        if (view != null) {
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
        CouponApi.mtCouponCancel(this, requestContext(context), dogNo, couponCode, dogNo, dogNo, new ResponseCallback() {
            @Override
            public boolean onSuccess(String resp, HttpResponse response) {
                Rslt<String> rslt = JsonUtil.defaultInstance().fromJsonRsltObject(resp, String.class);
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
                    view.cancelMtCouponCallback(dogNo, couponCode, getUsedCouponList(dogNo), false, resp, isCheckOut,
                            requestCode, extra);
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        CouponApi.cancelRequest(this);
    }
}
