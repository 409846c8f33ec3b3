/*
 * Fetches a shop's payment methods from CouponApi and reports them to PaymentListCallback. Only
 * the coupon case is served; any other case fails at once with not_support_fun.
 */
package app.cashier;

import android.content.Context;

import com.telvebex.core.domain.FwyzlPaymentInfo;
import com.telvebex.fwyzl.saas.R;

import java.util.List;

import order.CouponApi;

import com.telvebex.core.domain.Rslt;

import http.HttpResponse;
import http.ResponseCallback;

import util.JsonUtil;

import presenter.BasePresenter;

import contract.PaymentListCallback;
import contract.PaymentListView;

public class PaymentListPresenter extends BasePresenter implements PaymentListView
{
    private PaymentListCallback  view;
    private Context context;

    public PaymentListPresenter(Context context, PaymentListCallback view) {
        this.view = view;
        this.context = context;
    }

    @Override
    public void getPaymentList(boolean isCoupon, String shopNo) {
        if (isCoupon) {
            CouponApi.getPaymentList(this, getRequestContext(context), shopNo, new ResponseCallback() {
                @Override
                public boolean onSuccess(String result, HttpResponse response) {
                    Rslt<List<FwyzlPaymentInfo>> rslt = JsonUtil.defaultInstance().fromJsonRsltArray(result, FwyzlPaymentInfo.class);
                    view.getPaymentListCallback(rslt.isDefaultBizSuccess(), rslt.getMessage(), rslt.getData());
                    // The callback returns the success flag, and transport failures reach the view
                    // with null data.
                    return rslt.isDefaultBizSuccess();
                }

                @Override
                public void onFailure(String dataErrOrMsg, Exception e, HttpResponse response) {
                    view.getPaymentListCallback(false, dataErrOrMsg, null);
                }
            });
        } else {
            // No request is made here; the view gets the failure synchronously, before
            // getPaymentList returns.
            view.getPaymentListCallback(false, context.getString(R.string.not_support_fun), null);
        }
    }

    @Override
    public void onDestroy() {
        // Cancels requests made through CouponApi for this presenter, the same object passed to
        // getPaymentList's request.
        CouponApi.cancelRequest(this);
    }
}
