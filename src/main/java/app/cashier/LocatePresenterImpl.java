/*
 * Requests the shop's location info for a dog number from the coupon API and passes the parsed
 * PosLocateInfo, with a success flag and a message, to LocateView.getPosLocateInfoCallback.
 * Requests are tagged with this presenter so that onDestroy can cancel them.
 */
package app.cashier;

import android.content.Context;

import com.telvebex.core.domain.PosLocateInfo;
import com.telvebex.core.domain.Rslt;
import com.telvebex.fwyzl.saas.R;

import java.util.Locale;

import http.HttpResponse;
import http.ResponseCallback;
import order.CouponApi;
import presenter.BasePresenter;
import presenter.LocatePresenter;
import presenter.LocateView;
import util.JsonUtil;

/**
 * Loads the shop's big and small categories, desks and rooms from the SaaS service.
 */
public class LocatePresenterImpl extends BasePresenter implements LocatePresenter {
    private Context context;
    private LocateView view;

    public LocatePresenterImpl(Context context, LocateView view) {
        this.context = context;
        this.view = view;
    }

    @Override
    public void getPosLocateInfo(String dogNo) {
        CouponApi.getPosLocateInfo(this, getRequestContext(context), dogNo, new ResponseCallback() {
            @Override
            public boolean onSuccess(String resp, HttpResponse response) {
                // On a business failure the view still gets the reply's message and whatever data
                // the Rslt holds.
                Rslt<PosLocateInfo> rslt = JsonUtil.defaultInstance().fromJsonRsltObject(resp, PosLocateInfo.class);
                view.getPosLocateInfoCallback(rslt.isDefaultBizSuccess(), rslt.getMessage(), rslt.getData());
                return rslt.isDefaultBizSuccess();
            }

            @Override
            public void onFailure(String resp, Exception e, HttpResponse response) {
                // A transport failure is reported as the loading_failed text followed by the
                // response in brackets, in the form "label(resp)", with null data.
                view.getPosLocateInfoCallback(false,
                        String.format(Locale.CHINA, "%s(%s)", context.getString(R.string.loading_failed), resp), null);
            }
        });
    }

    @Override
    public void onDestroy() {
        CouponApi.cancelRequest(this);
    }
}
