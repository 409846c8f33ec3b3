/*
 * Sends a failed pay command's dog number, content, device info and flow number to the coupon API,
 * then reports the outcome through SendCallback.submitFailedCommandCallback. Both callback paths
 * capture reqCode and extInfo, so the caller can match each reply to its request. Requests are
 * tagged with this presenter, and onDestroy cancels the ones still pending.
 */
package app.cashier;

import android.content.Context;

import com.telvebex.core.domain.Rslt;

import contract.FailedCommandSubmitter;
import contract.SendCallback;
import http.HttpResponse;
import http.ResponseCallback;
import order.CouponApi;
import presenter.BasePresenter;
import util.JsonUtil;

/**
 * Records on the SaaS service a pay submission that failed to reach the shop server, before it
 * is sent again or deleted. reqCode and extInfo come back unchanged.
 */
public class FailedCommandPresenter extends BasePresenter implements FailedCommandSubmitter {
    private Context context;
    private SendCallback view;

    public FailedCommandPresenter(Context context, SendCallback view) {
        this.context = context;
        this.view = view;
    }

    @Override
    public void submitFailedCommand(String dogNo, String content, String deviceInfo, String flowNo, final int reqCode,
                                    final Object extInfo) {
        CouponApi.addFailedCommand(this, getRequestContext(context), dogNo, content, deviceInfo, flowNo,
                new ResponseCallback() {
                    @Override
                    public boolean onSuccess(String resp, HttpResponse response) {
                        // The reply is read as a Rslt with a String payload; only its business
                        // success flag and message reach the view, and the same flag is returned
                        // to the HTTP layer.
                        Rslt<String> rslt = JsonUtil.defaultInstance().fromJsonRsltObject(resp, String.class);
                        view.submitFailedCommandCallback(rslt.isDefaultBizSuccess(), rslt.getMessage(), reqCode, extInfo);
                        return rslt.isDefaultBizSuccess();
                    }

                    @Override
                    public void onFailure(String resp, Exception e, HttpResponse response) {
                        // On a transport failure the raw response text becomes the message,
                        // without the loading_failed prefix that other presenters add.
                        view.submitFailedCommandCallback(false, resp, reqCode, extInfo);
                    }
                });
    }

    @Override
    public void onDestroy() {
        CouponApi.cancelRequest(this);
    }
}
