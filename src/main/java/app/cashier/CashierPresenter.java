/*
 * Fetches a single cashier record, from CouponApi when isCoupon is true and from CashierRequestApi
 * otherwise, and fetches the cashier list for the app config's DogNo; each result is reported to
 * the CashierCallback view. Both methods call showLoading first, and every callback hides it
 * before reporting. The two single-record backends reply in different envelopes, Rslt and RsltCs,
 * and success is judged differently for each.
 */
package app.cashier;

import android.content.Context;

import com.telvebex.core.domain.PosCashier;
import com.telvebex.fwyzl.FWYZLApplication;
import com.telvebex.fwyzl.saas.R;

import java.util.List;
import java.util.Locale;

import order.CashierRequestApi;
import order.CouponApi;

import com.telvebex.core.domain.Rslt;
import telvebex.model.system.RsltCs;

import http.HttpResponse;
import http.ResponseCallback;

import util.JsonUtil;

import contract.CashierCallback;
import contract.CashierView;

import presenter.BasePresenter;

public class CashierPresenter extends BasePresenter implements CashierView
{
    private CashierCallback view;
    private Context         context;

    public CashierPresenter(Context context, CashierCallback view) {
        this.view = view;
        this.context = context;
    }

    @Override
    public void getCashierInfo(boolean isCoupon, String shopNo, String cashierNo, final String pwd) {
        // This showLoading is matched by a hideLoading in all four callbacks below; a new path
        // must do the same, or nothing hides the indicator.
        view.showLoading();
        if (isCoupon) {
            CouponApi.getCashierInfo(this, getRequestContext(context), shopNo, cashierNo, pwd, new ResponseCallback() {

                @Override
                public boolean onSuccess(String result, HttpResponse response) {
                    view.hideLoading();
                    Rslt<PosCashier> rslt = JsonUtil.defaultInstance().fromJsonRsltObject(result, PosCashier.class);
                    // The entered pwd is written into CashierPass of the returned record, so the
                    // caller gets it together with the record; the null check covers replies that
                    // carry no data.
                    if (rslt.getData() != null) {
                        rslt.getData().CashierPass = pwd;
                    }
                    view.getCashierInfoCallback(rslt.isDefaultBizSuccess(), rslt.getMessage(), rslt.getData());
                    return false;
                }

                @Override
                public void onFailure(String dataErrOrMsg, Exception e, HttpResponse response) {
                    view.hideLoading();
                    // The failure text joins the fixed message and the transport detail, for
                    // example "<failed text>(timeout)".
                    view.getCashierInfoCallback(false, String.format(Locale.CHINA, "%s(%s)",
                            context.getString(R.string.get_cashier_info_failed), dataErrOrMsg), null);
                }
            });
        } else {
            CashierRequestApi.getCashierInfo(this, getRequestContext(context), shopNo, cashierNo, pwd, new ResponseCallback() {

                @Override
                public boolean onSuccess(String result, HttpResponse response) {
                    view.hideLoading();
                    RsltCs<PosCashier> rsltCs = JsonUtil.defaultInstance().fromJsonRsltCsObject(result, PosCashier.class);
                    if (rsltCs.getVal() != null) {
                        rsltCs.getVal().CashierPass = pwd;
                    }
                    // Success here means only a non-null value. The message is the failure text in
                    // every case, even on success.
                    view.getCashierInfoCallback(rsltCs.getVal() != null, context.getString(R.string.get_cashier_info_failed), rsltCs.getVal());
                    return false;
                }

                @Override
                public void onFailure(String dataErrOrMsg, Exception e, HttpResponse response) {
                    view.hideLoading();
                    view.getCashierInfoCallback(false, String.format(Locale.CHINA, "%s(%s)",
                            context.getString(R.string.get_cashier_info_failed), dataErrOrMsg), null);
                }
            });
        }
    }

    @Override
    public void getCashierList() {
        view.showLoading();
        // The list is requested for the DogNo from the app config, not for a shop number.
        CouponApi.getCashiersForOpenDesk(this, getRequestContext(context), FWYZLApplication.getAppConfig().DogNo, new ResponseCallback() {
            @Override
            public boolean onSuccess(String result, HttpResponse response) {
                Rslt<List<PosCashier>> rslts = JsonUtil.defaultInstance().fromJsonRsltArray(result, PosCashier.class);
                // On business failure the server message is passed to hideLoading as well as to
                // the callback.
                if (rslts.isDefaultBizSuccess()) {
                    view.hideLoading();
                } else view.hideLoading(rslts.getMessage());
                view.getCashierListCallback(rslts.isDefaultBizSuccess(), rslts.getMessage(), rslts.getData());
                // Unlike getCashierInfo's callbacks, this one returns the success flag instead of
                // false.
                return rslts.isDefaultBizSuccess();
            }

            @Override
            public void onFailure(String dataErrOrMsg, Exception e, HttpResponse response) {
                view.hideLoading(dataErrOrMsg);
                view.getCashierListCallback(false, dataErrOrMsg, null);
            }
        });
    }

    @Override
    public void onDestroy() {
        CouponApi.cancelRequest(this);
        CashierRequestApi.cancelRequest(this);
    }
}
