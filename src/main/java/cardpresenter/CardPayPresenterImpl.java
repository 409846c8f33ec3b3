/*
 * Turns each CardPayPresenter call into a CouponApi request and hands the parsed reply to
 * CardPayView. Every request is tagged with this presenter and addressed with
 * getRequestContext(context), so onDestroy can cancel them together. Replies are parsed by
 * JsonUtil into a Rslt: isDefaultBizSuccess gives the success flag and getMessage the message.
 * Transport failures report the error text with null data.
 */
package cardpresenter;

import android.app.Activity;
import android.content.Context;

import com.telvebex.core.domain.FwyzlPosMbCard;
import com.telvebex.core.domain.FwyzlSearchInfo;
import com.telvebex.core.domain.Rslt;
import com.telvebex.fwyzl.saas.R;

import java.util.List;

import cardcontract.CardPayPresenter;
import cardcontract.CardPayView;
import http.HttpResponse;
import http.ResponseCallback;
import order.CouponApi;
import presenter.BasePresenter;
import util.JsonUtil;

/**
 * SaaS member card of the legacy pay screens: search, lookup, deduction and its end. The calls
 * are the SaaS ones CardPaymentPresenter makes, with the arguments in the same places.
 */
public class CardPayPresenterImpl extends BasePresenter implements CardPayPresenter {
    private Context context;
    private CardPayView view;

    /**
     * Keeps the context for strings and the request context, and the view for results; the
     * activity argument is not stored.
     */
    public CardPayPresenterImpl(Context context, CardPayView view, Activity activity) {
        this.context = context;
        this.view = view;
    }

    @Override
    public void searchCardInfo(String dogNo, boolean isCoupon, String keyword) {
        // Only coupon search goes to the server. A card search is refused at once with the
        // not_support_fun text and a null list, and no request is sent.
        if (!isCoupon) {
            view.searchCardInfoCallback(false, context.getString(R.string.not_support_fun), null);
            return;
        }
        CouponApi.searchCardInfo(this, getRequestContext(context), dogNo, keyword, new ResponseCallback() {
            @Override
            public boolean onSuccess(String result, HttpResponse response) {
                // The reply's data is parsed as a list of FwyzlSearchInfo. That list is handed to
                // the view even when the business result is a failure.
                Rslt<List<FwyzlSearchInfo>> rslt = JsonUtil.defaultInstance().fromJsonRsltArray(result, FwyzlSearchInfo.class);
                view.searchCardInfoCallback(rslt.isDefaultBizSuccess(), rslt.getMessage(), rslt.getData());
                return false;
            }

            @Override
            public void onFailure(String dataErrOrMsg, Exception e, HttpResponse response) {
                view.searchCardInfoCallback(false, dataErrOrMsg, null);
            }
        });
    }

    /**
     * retryCount comes back as the state of the callback.
     */
    @Override
    public void getCardInfo(String dogNo, String shopNo, String cardNo, final int retryCount) {
        CouponApi.getCardInfo(this, getRequestContext(context), dogNo, cardNo, new ResponseCallback() {
            @Override
            public boolean onSuccess(String result, HttpResponse response) {
                Rslt<FwyzlPosMbCard> rslt = JsonUtil.defaultInstance().fromJsonRsltObject(result, FwyzlPosMbCard.class);
                // Success needs both the business flag and card data. A successful reply with no
                // card goes to getCardInfoFailed with the server's message. retryCount is returned
                // in every branch.
                if (rslt.isDefaultBizSuccess() && rslt.getData() != null) {
                    view.getCardInfoSuccess(rslt.getData(), retryCount);
                } else {
                    view.getCardInfoFailed(rslt.getMessage(), retryCount);
                }
                return false;
            }

            @Override
            public void onFailure(String dataErrOrMsg, Exception e, HttpResponse response) {
                view.getCardInfoFailed(dataErrOrMsg, retryCount);
            }
        });
    }

    /**
     * Deducts amount from the card under tradeNo, which comes back as the out flow number.
     */
    @Override
    public void payByCard(String dogNo, String shopNo, String cardNo, String amount, final String tradeNo,
                          String sysSource, String dept, String posFlowNo) {
        CouponApi.cardConsume(this, getRequestContext(context), dogNo, cardNo, amount, tradeNo, sysSource, dept, posFlowNo,
                new ResponseCallback() {
                    @Override
                    public boolean onSuccess(String result, HttpResponse response) {
                        Rslt<FwyzlPosMbCard> rslt = JsonUtil.defaultInstance().fromJsonRsltObject(result, FwyzlPosMbCard.class);
                        // tradeNo goes back as outFlowNo on both success and failure, so the view
                        // can pair the answer with the deduction it asked for.
                        view.payByCardCallback(rslt.isDefaultBizSuccess(), rslt.getMessage(), rslt.getData(), tradeNo);
                        return false;
                    }

                    @Override
                    public void onFailure(String dataErrOrMsg, Exception e, HttpResponse response) {
                        view.payByCardCallback(false, dataErrOrMsg, null, tradeNo);
                    }
                });
    }

    /**
     * Tells the SaaS service the card payment outFlowNo was settled with the shop server as the
     * bill flowNo (no desk on these screens).
     */
    @Override
    public void payByCardEnd(String dogNo, String shopNo, String cardNo, String outFlowNo, String flowNo, String payAmt) {
        // The empty string fills the desk argument. shopNo and payAmt are not part of this
        // request.
        CouponApi.cardInfoSEnd(this, getRequestContext(context), dogNo, cardNo, outFlowNo, flowNo, "",
                new ResponseCallback() {
                    @Override
                    public boolean onSuccess(String result, HttpResponse response) {
                        Rslt<FwyzlPosMbCard> rslt = JsonUtil.defaultInstance().fromJsonRsltObject(result, FwyzlPosMbCard.class);
                        view.payByCardEndCallback(rslt.isDefaultBizSuccess(), rslt.getMessage(), rslt.getData());
                        return false;
                    }

                    @Override
                    public void onFailure(String dataErrOrMsg, Exception e, HttpResponse response) {
                        view.payByCardEndCallback(false, dataErrOrMsg, null);
                    }
                });
    }

    @Override
    public void onDestroy() {
        // Cancels the requests that were tagged with this presenter.
        CouponApi.cancelRequest(this);
    }
}
