/*
 * Fetches the return-reason list for a dog number from one of two services, chosen by isCoupon,
 * and reports it through ReasonCallback.getReasonListCallback. The two services reply in different
 * envelopes: Rslt, read with getMessage and getData, and RsltCs, read with getMsg and getVal. Each
 * branch parses its own envelope and maps it to the same callback. Every failure, whether business
 * or transport, is reported with a null list and a message built by failedText.
 */
package app.cashier;

import android.content.Context;

import com.telvebex.core.domain.ReasonInfo;
import com.telvebex.core.domain.Rslt;
import com.telvebex.fwyzl.saas.R;

import java.util.List;
import java.util.Locale;

import contract.ReasonCallback;
import contract.ReasonPresenter;
import http.HttpResponse;
import http.ResponseCallback;
import order.CashierRequestApi;
import order.CouponApi;
import presenter.BasePresenter;
import telvebex.model.system.RsltCs;
import util.JsonUtil;

/**
 * Loads the reasons for returning a dish: from the SaaS service (isCoupon) or the cashier service.
 */
public class ReasonPresenterImpl extends BasePresenter implements ReasonPresenter {
    private Context context;
    private ReasonCallback view;

    public ReasonPresenterImpl(Context context, ReasonCallback view) {
        this.context = context;
        this.view = view;
    }

    @Override
    public void getReasonList(boolean isCoupon, String dogNo) {
        if (isCoupon) {
            CouponApi.getReasonList(this, getRequestContext(context), dogNo, new ResponseCallback() {
                @Override
                public boolean onSuccess(String resp, HttpResponse response) {
                    Rslt<List<ReasonInfo>> rslt = JsonUtil.defaultInstance().fromJsonRsltArray(resp, ReasonInfo.class);
                    // Only a successful reply passes its list on; a business failure sends null
                    // even if the reply carried data.
                    if (rslt.isDefaultBizSuccess()) {
                        view.getReasonListCallback(true, rslt.getMessage(), rslt.getData());
                    } else {
                        view.getReasonListCallback(false, failedText(rslt.getMessage()), null);
                    }
                    return rslt.isDefaultBizSuccess();
                }

                @Override
                public void onFailure(String resp, Exception e, HttpResponse response) {
                    view.getReasonListCallback(false, failedText(resp), null);
                }
            });
        } else {
            CashierRequestApi.getReasonList(this, getRequestContext(context), dogNo, new ResponseCallback() {
                @Override
                public boolean onSuccess(String resp, HttpResponse response) {
                    RsltCs<List<ReasonInfo>> rslt = JsonUtil.defaultInstance().fromJsonRsltCsArray(resp, ReasonInfo.class);
                    if (rslt.isDefaultBizSuccess()) {
                        view.getReasonListCallback(true, rslt.getMsg(), rslt.getVal());
                    } else {
                        view.getReasonListCallback(false, failedText(rslt.getMsg()), null);
                    }
                    return rslt.isDefaultBizSuccess();
                }

                @Override
                public void onFailure(String resp, Exception e, HttpResponse response) {
                    view.getReasonListCallback(false, failedText(resp), null);
                }
            });
        }
    }

    /**
     * Builds the message as the loading_failed string followed by the detail in brackets; for
     * example, detail "no auth" gives "<loading_failed>(no auth)", and a null detail prints as
     * "null".
     */
    private String failedText(String detail) {
        return String.format(Locale.CHINA, "%s(%s)", context.getString(R.string.loading_failed), detail);
    }

    @Override
    public void onDestroy() {
        // Both APIs are cancelled because getReasonList may have used either one, depending on
        // isCoupon.
        CouponApi.cancelRequest(this);
        CashierRequestApi.cancelRequest(this);
    }
}
