/*
 * Runs Cj master and flow screens through CouponApi: paged lists of masters and flows, the ware
 * list, creation, deletion and cjQuchu, each reporting to CjCallback. Two counters, listPage and
 * flowPage, hold the last page reached. A plain list call resets its counter to 0, and a "more"
 * call requests the next page and advances the counter only when that page comes back successful
 * and non-empty. Pages are requested 30 rows at a time, and onDestroy cancels this presenter's
 * CouponApi requests.
 */
package app.cashier;

import android.content.Context;

import com.telvebex.core.domain.cj.CjWareInfo;
import com.telvebex.core.domain.cj.PosPluJcFlow;
import com.telvebex.core.domain.cj.PosPluJcMaster;
import com.telvebex.fwyzl.saas.R;

import java.util.List;

import order.CouponApi;

import com.telvebex.core.domain.Rslt;

import http.HttpResponse;
import http.ResponseCallback;

import util.JsonUtil;
import util.StringUtils;

import presenter.BasePresenter;

import contract.CjCallback;
import contract.CjFlowPresenter;

public class CjPresenter extends BasePresenter implements CjFlowPresenter
{
    private CjCallback view;
    private Context    context;
    /**
     * Zero-based index of the last master page loaded, read by getMoreCjList and by the callbacks
     * when a reply arrives.
     */
    private int        listPage = 0;
    /**
     * Same role as listPage, but for flow lists; a single counter serves every flowType.
     */
    private int        flowPage = 0;

    public CjPresenter(Context context, CjCallback view) {
        this.view = view;
        this.context = context;
    }

    @Override
    public void getCjList(String shopNo, String keywords, String sort, String status) {
        // Resetting to 0 starts a fresh listing. The callbacks read listPage when the reply
        // arrives, not a copy taken at request time.
        this.listPage = 0;
        String key = StringUtils.notNullString(keywords);
        CouponApi.getCjList(this, getRequestContext(context), shopNo, key, sort, status, this.listPage, 30, new ResponseCallback() {
            @Override
            public boolean onSuccess(String result, HttpResponse response) {
                Rslt<List<PosPluJcMaster>> rslt = JsonUtil.defaultInstance().fromJsonRsltArray(result, PosPluJcMaster.class);
                view.getCjListCallback(rslt.isDefaultBizSuccess(), rslt.getMessage(), listPage, rslt.getData());
                return rslt.isDefaultBizSuccess();
            }

            @Override
            public void onFailure(String dataErrOrMsg, Exception e, HttpResponse response) {
                view.getCjListCallback(false, dataErrOrMsg, listPage, null);
            }
        });
    }

    @Override
    public void getMoreCjList(String shopNo, String keywords, String sort, String status) {
        String key = StringUtils.notNullString(keywords);
        // The next page number is computed up front and captured, so the success callback reports
        // the page that was asked for even if listPage changes in between.
        final int page = listPage + 1;
        CouponApi.getCjList(this, getRequestContext(context), shopNo, key, sort, status, page, 30, new ResponseCallback() {
            @Override
            public boolean onSuccess(String result, HttpResponse response) {
                Rslt<List<PosPluJcMaster>> rslt = JsonUtil.defaultInstance().fromJsonRsltArray(result, PosPluJcMaster.class);
                // Only a successful, non-empty page advances listPage. For example, with listPage
                // at 2, an empty page 3 leaves it at 2, so the next call asks for page 3 again.
                if (rslt.isDefaultBizSuccess() && !rslt.getData().isEmpty()) {
                    listPage++;
                }
                view.getCjListCallback(rslt.isDefaultBizSuccess(), rslt.getMessage(), page, rslt.getData());
                return rslt.isDefaultBizSuccess();
            }

            @Override
            public void onFailure(String dataErrOrMsg, Exception e, HttpResponse response) {
                view.getCjListCallback(false, dataErrOrMsg, listPage, null);
            }
        });
    }

    @Override
    public void createNewMasterCj(String shopNo, String wareNo, String jcNo, String startDT, String section, String num, String remark, String adminDT, String enterpriseNo) {
        CouponApi.createNewCj(this, getRequestContext(context), shopNo, wareNo, jcNo, startDT, section, num, remark, adminDT, enterpriseNo, new ResponseCallback() {
            @Override
            public boolean onSuccess(String result, HttpResponse response) {
                // The reply data is read as a plain string and passed to the view as it is.
                Rslt<String> rslt = JsonUtil.defaultInstance().fromJsonRsltObject(result, String.class);
                view.createNewMasterCjCallback(rslt.isDefaultBizSuccess(), rslt.getMessage(), rslt.getData());
                return false;
            }

            @Override
            public void onFailure(String dataErrOrMsg, Exception e, HttpResponse response) {
                view.createNewMasterCjCallback(false, dataErrOrMsg, null);
            }
        });
    }

    @Override
    public void cjQuchu(final String shopNo, String wareNo, String jcNo, String wareBarcode, String wareQty, String quQty,
                        String beInvalidCause, String userName, String userPass, String wareUuid, String remark) {
        final String qty = StringUtils.isNullOrTrimEmpty(beInvalidCause) ? "0" : beInvalidCause;
        // quQty is parsed with 0.0 as the fallback, so a blank, non-numeric, zero or negative
        // quantity falls under the 0.0001 threshold. "abc" gives 0.0 and is rejected, while "0.5"
        // passes.
        final double all = StringUtils.parseToDouble(quQty, 0.0d);
        if (all < 0.0001) {
            // The rejection is reported synchronously, and no request is sent.
            view.cjQuchuCallback(false, context.getString(R.string.jc_qu_err_no_more_hint), all);
            return;
        }
        CouponApi.cjQuchu(this, getRequestContext(context), shopNo, wareNo, jcNo, wareBarcode, wareQty, quQty,
                qty, userName, userPass, wareUuid, remark, new ResponseCallback() {
                    @Override
                    public boolean onSuccess(String result, HttpResponse response) {
                        Rslt<String> rslt = JsonUtil.defaultInstance().fromJsonRsltObject(result, String.class);
                        // The parsed quantity is echoed back in every outcome, including the local
                        // rejection.
                        view.cjQuchuCallback(rslt.isDefaultBizSuccess(), rslt.getMessage(), all);
                        return false;
                    }

                    @Override
                    public void onFailure(String dataErrOrMsg, Exception e, HttpResponse response) {
                        view.cjQuchuCallback(false, dataErrOrMsg, all);
                    }
                });
    }

    @Override
    public void deleteCjInfo(String shopNo, String jcNo) {
        CouponApi.deleteCjInfo(this, getRequestContext(context), shopNo, jcNo, new ResponseCallback() {
            @Override
            public boolean onSuccess(String result, HttpResponse response) {
                Rslt<String> rslt = JsonUtil.defaultInstance().fromJsonRsltObject(result, String.class);
                view.deleteCjInfoCallback(rslt.isDefaultBizSuccess(), rslt.getMessage());
                return false;
            }

            @Override
            public void onFailure(String dataErrOrMsg, Exception e, HttpResponse response) {
                view.deleteCjInfoCallback(false, dataErrOrMsg);
            }
        });
    }

    @Override
    public void getCjWareList(String shopNo) {
        CouponApi.getCjWareList(this, getRequestContext(context), shopNo, new ResponseCallback() {
            @Override
            public boolean onSuccess(String result, HttpResponse response) {
                Rslt<List<CjWareInfo>> rslt = JsonUtil.defaultInstance().fromJsonRsltArray(result, CjWareInfo.class);
                view.getCjWareListCallback(rslt.isDefaultBizSuccess(), rslt.getMessage(), rslt.getData());
                // The list callbacks here return the success flag, while the create, delete and
                // cjQuchu callbacks return false.
                return rslt.isDefaultBizSuccess();
            }

            @Override
            public void onFailure(String dataErrOrMsg, Exception e, HttpResponse response) {
                view.getCjWareListCallback(false, dataErrOrMsg, null);
            }
        });
    }

    @Override
    public void createNewCjFlow(String shopNo, String wareNo, String wareBarcode, String jcNo, String wareQty,
                                String entDT, String unit, String wareDate, String cjhuoMode, String quQty, String beInvalidCause, String entUser, String wareUuid, String remark) {
        // A blank quQty or cjhuoMode is sent as "0"; the other fields are passed as given.
        String qty = StringUtils.isNullOrTrimEmpty(quQty) ? "0" : quQty;
        String mode = StringUtils.isNullOrTrimEmpty(cjhuoMode) ? "0" : cjhuoMode;
        CouponApi.createNewCjFlow(this, getRequestContext(context), shopNo, wareNo, wareBarcode, jcNo, wareQty,
                entDT, unit, wareDate, mode, qty, beInvalidCause, entUser, wareUuid, remark, new ResponseCallback() {
                    @Override
                    public boolean onSuccess(String result, HttpResponse response) {
                        Rslt<String> rslt = JsonUtil.defaultInstance().fromJsonRsltObject(result, String.class);
                        view.createNewCjFlowCallback(rslt.isDefaultBizSuccess(), rslt.getMessage());
                        return false;
                    }

                    @Override
                    public void onFailure(String dataErrOrMsg, Exception e, HttpResponse response) {
                        view.createNewCjFlowCallback(false, dataErrOrMsg);
                    }
                });
    }

    @Override
    public void getCjFlowList(String shopNo, String keywords, final int flowType) {
        // Because flowPage is shared, a list call for one flowType also resets the counter that
        // getMoreCjFlowList uses for every other type.
        this.flowPage = 0;
        CouponApi.getCjFlowList(this, getRequestContext(context), shopNo, keywords, flowType, flowPage, 30, new ResponseCallback() {
            @Override
            public boolean onSuccess(String result, HttpResponse response) {
                Rslt<List<PosPluJcFlow>> rslt = JsonUtil.defaultInstance().fromJsonRsltArray(result, PosPluJcFlow.class);
                view.getCjFlowListCallback(rslt.isDefaultBizSuccess(), rslt.getMessage(), flowPage, flowType, rslt.getData());
                return rslt.isDefaultBizSuccess();
            }

            @Override
            public void onFailure(String dataErrOrMsg, Exception e, HttpResponse response) {
                view.getCjFlowListCallback(false, dataErrOrMsg, flowPage, flowType, null);
            }
        });
    }

    @Override
    public void getMoreCjFlowList(String shopNo, String keywords, final int flowType) {
        // Uses the same next-page rule as getMoreCjList, and passes flowType back to the view
        // along with the rows.
        final int page = this.flowPage + 1;
        CouponApi.getCjFlowList(this, getRequestContext(context), shopNo, keywords, flowType, page, 30, new ResponseCallback() {
            @Override
            public boolean onSuccess(String result, HttpResponse response) {
                Rslt<List<PosPluJcFlow>> rslt = JsonUtil.defaultInstance().fromJsonRsltArray(result, PosPluJcFlow.class);
                if (rslt.isDefaultBizSuccess() && !rslt.getData().isEmpty()) {
                    flowPage++;
                }
                view.getCjFlowListCallback(rslt.isDefaultBizSuccess(), rslt.getMessage(), page, flowType, rslt.getData());
                return rslt.isDefaultBizSuccess();
            }

            @Override
            public void onFailure(String dataErrOrMsg, Exception e, HttpResponse response) {
                view.getCjFlowListCallback(false, dataErrOrMsg, flowPage, flowType, null);
            }
        });
    }


    @Override
    public void onDestroy() {
        // This presenter uses only CouponApi, so only CouponApi's requests are cancelled.
        CouponApi.cancelRequest(this);
    }
}
