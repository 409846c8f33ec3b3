/*
 * Drives three operations on pending refunds: listing them, cancelling one by its outTradeNo, and
 * marking one done. Each operation goes to the coupon API or the cashier API depending on
 * isCoupon. Each branch parses its service's envelope, Rslt on the coupon side and RsltCs on the
 * cashier side. It then passes the business success flag and message, plus the list for the first
 * operation, to the matching RefundView callback. Transport failures report false with the raw
 * response text, and onDestroy cancels pending requests on both APIs.
 */
package app.coupon;

import android.content.Context;

import com.telvebex.core.domain.AppRefund;
import com.telvebex.core.domain.Rslt;

import java.util.List;

import app.refund.RefundPresenter;
import app.refund.RefundView;
import http.HttpResponse;
import http.ResponseCallback;
import order.CashierRequestApi;
import order.CouponApi;
import presenter.BasePresenter;
import telvebex.model.system.RsltCs;
import util.JsonUtil;

/**
 * Refunds waiting on the card terminal (反结账, "Fjz"): from the SaaS service (isCoupon) or the
 * cashier service. The same presenter serves the Lakala and the Newland refund screens.
 */
public class LakalaRefundPresenter extends BasePresenter implements RefundPresenter {
    private Context context;
    private RefundView view;

    public LakalaRefundPresenter(Context context, RefundView view) {
        this.context = context;
        this.view = view;
    }

    @Override
    public void getLakalaFjzList(boolean isCoupon, String dogNo) {
        if (isCoupon) {
            CouponApi.getLakalaFjzList(this, getRequestContext(context), dogNo, new ResponseCallback() {
                @Override
                public boolean onSuccess(String resp, HttpResponse response) {
                    // The coupon-side reply holds an array of AppRefund, read with getData; the
                    // view gets it whatever the success flag is, so a business failure may still
                    // carry data.
                    Rslt<List<AppRefund>> rslt = JsonUtil.defaultInstance().fromJsonRsltArray(resp, AppRefund.class);
                    view.getLakalaFjzListCallback(rslt.isDefaultBizSuccess(), rslt.getMessage(), rslt.getData());
                    return rslt.isDefaultBizSuccess();
                }

                @Override
                public void onFailure(String resp, Exception e, HttpResponse response) {
                    // On a transport failure the view receives null for the list.
                    view.getLakalaFjzListCallback(false, resp, null);
                }
            });
        } else {
            CashierRequestApi.getLakalaFjzList(this, getRequestContext(context), dogNo, new ResponseCallback() {
                @Override
                public boolean onSuccess(String resp, HttpResponse response) {
                    // The cashier reply uses the RsltCs envelope, so the message and the list come
                    // from getMsg and getVal instead.
                    RsltCs<List<AppRefund>> rslt = JsonUtil.defaultInstance().fromJsonRsltCsArray(resp, AppRefund.class);
                    view.getLakalaFjzListCallback(rslt.isDefaultBizSuccess(), rslt.getMsg(), rslt.getVal());
                    return rslt.isDefaultBizSuccess();
                }

                @Override
                public void onFailure(String resp, Exception e, HttpResponse response) {
                    view.getLakalaFjzListCallback(false, resp, null);
                }
            });
        }
    }

    @Override
    public void cancelLakalaFjz(boolean isCoupon, String dogNo, String outTradeNo) {
        if (isCoupon) {
            CouponApi.cancelLakalaFjz(this, getRequestContext(context), dogNo, outTradeNo, new ResponseCallback() {
                @Override
                public boolean onSuccess(String resp, HttpResponse response) {
                    // The cancel reply's payload is parsed as a String but not passed on; only the
                    // flag and the message reach the view.
                    Rslt<String> rslt = JsonUtil.defaultInstance().fromJsonRsltObject(resp, String.class);
                    view.cancelLakalaFjzCallback(rslt.isDefaultBizSuccess(), rslt.getMessage());
                    return rslt.isDefaultBizSuccess();
                }

                @Override
                public void onFailure(String resp, Exception e, HttpResponse response) {
                    view.cancelLakalaFjzCallback(false, resp);
                }
            });
        } else {
            // The same cancel is sent to the cashier service, identified by the same dog number
            // and outTradeNo.
            CashierRequestApi.cancelLakalaFjz(this, getRequestContext(context), dogNo, outTradeNo, new ResponseCallback() {
                @Override
                public boolean onSuccess(String resp, HttpResponse response) {
                    RsltCs<String> rslt = JsonUtil.defaultInstance().fromJsonRsltCsObject(resp, String.class);
                    view.cancelLakalaFjzCallback(rslt.isDefaultBizSuccess(), rslt.getMsg());
                    return rslt.isDefaultBizSuccess();
                }

                @Override
                public void onFailure(String resp, Exception e, HttpResponse response) {
                    view.cancelLakalaFjzCallback(false, resp);
                }
            });
        }
    }

    @Override
    public void setLakalaFjzSuccess(boolean isCoupon, String dogNo, String outTradeNo) {
        if (isCoupon) {
            // Marks the refund for outTradeNo as completed on the coupon side; the reply is
            // handled the same way as the cancel reply.
            CouponApi.setLakalaFjzSuccess(this, getRequestContext(context), dogNo, outTradeNo, new ResponseCallback() {
                @Override
                public boolean onSuccess(String resp, HttpResponse response) {
                    Rslt<String> rslt = JsonUtil.defaultInstance().fromJsonRsltObject(resp, String.class);
                    view.setLakalaFjzSuccessCallback(rslt.isDefaultBizSuccess(), rslt.getMessage());
                    return rslt.isDefaultBizSuccess();
                }

                @Override
                public void onFailure(String resp, Exception e, HttpResponse response) {
                    view.setLakalaFjzSuccessCallback(false, resp);
                }
            });
        } else {
            // This is the cashier-side counterpart, again read through the RsltCs envelope.
            CashierRequestApi.setLakalaFjzSuccess(this, getRequestContext(context), dogNo, outTradeNo, new ResponseCallback() {
                @Override
                public boolean onSuccess(String resp, HttpResponse response) {
                    RsltCs<String> rslt = JsonUtil.defaultInstance().fromJsonRsltCsObject(resp, String.class);
                    view.setLakalaFjzSuccessCallback(rslt.isDefaultBizSuccess(), rslt.getMsg());
                    return rslt.isDefaultBizSuccess();
                }

                @Override
                public void onFailure(String resp, Exception e, HttpResponse response) {
                    view.setLakalaFjzSuccessCallback(false, resp);
                }
            });
        }
    }

    @Override
    public void onDestroy() {
        // Both APIs are cancelled because each operation may have gone to either one.
        CouponApi.cancelRequest(this);
        CashierRequestApi.cancelRequest(this);
    }
}
