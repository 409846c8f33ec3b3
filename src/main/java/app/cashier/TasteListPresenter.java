/*
 * Loads the taste categories and their items for a branch, then reports the result to the view
 * through one callback with a success flag, a message and a list. The boolean argument chooses
 * between two request APIs. Each API's response is parsed into its own result wrapper (Rslt or
 * RsltCs) and mapped to the same callback shape. Every request is tagged with this presenter, so
 * onDestroy can cancel any request still pending on either API.
 */
package app.cashier;

import android.content.Context;

import com.telvebex.core.domain.TasteCateAndInfo;
import com.telvebex.fwyzl.saas.R;

import contract.ITasteListPresenter;
import contract.ITasteListView;

import http.HttpResponse;
import http.ResponseCallback;

import java.util.List;
import java.util.Locale;

import order.CashierRequestApi;
import order.CouponApi;

import com.telvebex.core.domain.Rslt;
import telvebex.model.system.RsltCs;

import presenter.BasePresenter;

import util.JsonUtil;

/**
 * 获取口味
 *
 */
public class TasteListPresenter extends BasePresenter implements ITasteListPresenter {

    private Context context;

    private ITasteListView view;

    public TasteListPresenter(Context context, ITasteListView view){
        this.view = view;
        this.context = context;
    }

    @Override
    public void getAllTasteList(boolean is_manager_client, String branchId) {
        // The two branches differ only in the API called and the wrapper parsed: Rslt exposes
        // getMessage/getData, RsltCs exposes getMsg/getVal.
        if (is_manager_client) {
            CouponApi.getAllTasteCateAndInfo(this, getServiceUrl(context), branchId, new ResponseCallback() {
                @Override
                public boolean onSuccess(String responseDatas, HttpResponse httpResponse) {
                    Rslt<List<TasteCateAndInfo>> rslt = JsonUtil.defaultInstance().fromJsonRsltArray(responseDatas, TasteCateAndInfo.class);
                    if (rslt.isDefaultBizSuccess()) {
                        view.getAllTasteListCallback(true, rslt.getMessage(), rslt.getData());
                    } else {
                        // Failure text is the loading-failed string with the server message in
                        // parentheses. If that string is "X" and the message is "timeout", the
                        // view gets "X(timeout)" and a null list.
                        view.getAllTasteListCallback(false, String.format(Locale.CHINA, "%s(%s)", context.getString(R.string.loading_failed), rslt.getMessage()), null);
                    }
                    // The boolean returned to ResponseCallback mirrors the business result, not
                    // only whether the HTTP call completed.
                    return rslt.isDefaultBizSuccess();
                }

                @Override
                public void onFailure(String responseDatas, Exception e, HttpResponse httpResponse) {
                    // On a transport failure the raw response text fills the parentheses instead
                    // of a parsed message.
                    view.getAllTasteListCallback(false, String.format(Locale.CHINA, "%s(%s)", context.getString(R.string.loading_failed), responseDatas), null);
                }
            });
        } else {
            CashierRequestApi.getAllTasteCateAndInfo(this, getServiceUrl(context), branchId, new ResponseCallback() {
                @Override
                public boolean onSuccess(String responseDatas, HttpResponse httpResponse) {
                    RsltCs<List<TasteCateAndInfo>> rslt = JsonUtil.defaultInstance().fromJsonRsltCsArray(responseDatas, TasteCateAndInfo.class);
                    if (rslt.isDefaultBizSuccess()) {
                        // This branch is reached only on success, so the first argument is always
                        // true here.
                        view.getAllTasteListCallback(rslt.isDefaultBizSuccess(), rslt.getMsg(), rslt.getVal());
                    } else {
                        view.getAllTasteListCallback(rslt.isDefaultBizSuccess(), String.format(Locale.CHINA, "%s(%s)", context.getString(R.string.loading_failed), rslt.getMsg()), null);
                    }
                    return rslt.isDefaultBizSuccess();
                }

                @Override
                public void onFailure(String responseDatas, Exception e, HttpResponse httpResponse) {
                    view.getAllTasteListCallback(false, String.format(Locale.CHINA, "%s(%s)", context.getString(R.string.loading_failed), responseDatas), null);
                }
            });
        }
    }

    @Override
    public void onDestroy() {
        // Both APIs are cancelled because getAllTasteList may have used either one.
        CouponApi.cancelRequest(this);
        CashierRequestApi.cancelRequest(this);
    }
}
