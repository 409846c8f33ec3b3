/*
 * Connects a card payment screen to remote card and coupon services and to a local pay-flow store.
 * Each method sends a request, and its callback parses the reply into a Rslt or YccyPayResponse
 * and reports success or failure to the CardPayCallback view, along with the caller's index where
 * the method takes one. CouponApi handles every call except the non-coupon branch of payByCard,
 * which uses CashierRequestApi. payByCard and refundByCard also write the local pay flow:
 * payByCard prepares a flow under a fresh trade number before paying and marks it paid on success,
 * and refundByCard cancels the flow after a successful refund.
 */
package app.card.pay;

import android.content.Context;

import order.CashierRequestApi;
import order.CouponApi;
import order.PayFlowManager;

import com.telvebex.core.domain.FwyzlPosMbCard;
import com.telvebex.core.domain.FwyzlSearchCardInfo;
import com.telvebex.core.domain.OrderPay;
import com.telvebex.core.domain.YccyPayResponse;
import com.telvebex.fwyzl.saas.R;
import com.tencent.wcdb.core.Database;

import java.util.ArrayList;
import java.util.List;

import e1.TradeNoGenerator;


import presenter.BasePresenter;

import com.telvebex.core.domain.Rslt;

import http.HttpResponse;
import http.ResponseCallback;

import util.JsonUtil;
import util.StringUtils;

import card.CardPayCallback;
import card.CardPayService;

public class CardPaymentPresenter extends BasePresenter implements CardPayService
{
    /**
     * Receives every result; methods that take an index argument echo it back unchanged in each
     * view call.
     */
    private CardPayCallback view;
    private Context         context;

    /**
     * The context is used both for getRequestContext and for looking up the string resources used
     * in locally built failure messages.
     */
    public CardPaymentPresenter(Context context, CardPayCallback view) {
        this.view = view;
        this.context = context;
    }


    @Override
    public void doCardSAndSubmitOrderPack(final OrderPay order, String cardNo, boolean useOnlineCard, final String fetchPwd,
                                          final String payList, final int index, String payDesc, String userInput, String takeNo) {
        // The server call takes a JSON list of orders, so the single order is wrapped in a
        // one-element list before it is serialized.
        final List<OrderPay> orderPayList = new ArrayList<>();
        orderPayList.add(order);
        // genTradeNo is called on each invocation, and the value is not kept in the presenter, so
        // every submission carries its own trade number.
        final String tradeNo = TradeNoGenerator.genTradeNo();
        CouponApi.cardInfoSAndSubmitOrderPack(this, getRequestContext(context), cardNo, fetchPwd, payList, tradeNo,
                "fwyzl", JsonUtil.defaultInstance().toJson(orderPayList),
                payDesc, userInput, takeNo, new ResponseCallback() {

                    @Override
                    public boolean onSuccess(String result, HttpResponse response) {
                        Rslt<FwyzlPosMbCard> rslt = JsonUtil.defaultInstance().fromJsonRsltObject(result, FwyzlPosMbCard.class);
                        // A reply that parses but fails the business check goes to the same
                        // failure callback that onFailure uses for transport errors, carrying the
                        // server message.
                        if (!rslt.isDefaultBizSuccess()) {
                            // fetchPwd is handed back to the view on both failure paths, but not
                            // on success.
                            view.doCardSAndSubmitOrderPackFailed(fetchPwd, rslt.getMessage(), index);
                            return false;
                        }
                        view.doCardSAndSubmitOrderPackSuccess(rslt.getData(), index);
                        return false;
                    }

                    @Override
                    public void onFailure(String dataErrOrMsg, Exception e, HttpResponse response) {
                        view.doCardSAndSubmitOrderPackFailed(fetchPwd, dataErrOrMsg, index);
                    }
                });
    }

    @Override
    public void searchCardInfo(String cardNo, boolean isCoupon, final String pwd) {
        // Success and business failure share one callback, told apart by the flag; on transport
        // failure the data slot is null.
        CouponApi.searchCardInfo(this, getRequestContext(context), cardNo, pwd, new ResponseCallback() {

            @Override
            public boolean onSuccess(String result, HttpResponse response) {
                Rslt<List<FwyzlSearchCardInfo>> rslt = JsonUtil.defaultInstance().fromJsonRsltArray(result, FwyzlSearchCardInfo.class);
                view.searchCardInfoCallback(rslt.isDefaultBizSuccess(), rslt.getMessage(), rslt.getData());
                return false;
            }

            @Override
            public void onFailure(String dataErrOrMsg, Exception e, HttpResponse response) {
                view.searchCardInfoCallback(false, dataErrOrMsg, null);
            }
        });
    }

    @Override
    public void getCardInfo(String shopNo, boolean isCoupon, String password, final int index) {
        // Only coupon cards are served. Otherwise the view gets a not_support_fun failure at once,
        // and no request is made.
        if (isCoupon) {
            CouponApi.getCardInfo(this, getRequestContext(context), shopNo, password, new ResponseCallback() {
                @Override
                public boolean onSuccess(String result, HttpResponse response) {
                    Rslt<FwyzlPosMbCard> rslt = JsonUtil.defaultInstance().fromJsonRsltObject(result, FwyzlPosMbCard.class);
                    if (!rslt.isDefaultBizSuccess()) {
                        view.getCardInfoFailed(rslt.getMessage(), index);
                        return false;
                    }
                    view.getCardInfoSuccess(rslt.getData(), index);
                    return false;
                }

                @Override
                public void onFailure(String dataErrOrMsg, Exception e, HttpResponse response) {
                    view.getCardInfoFailed(dataErrOrMsg, index);
                }
            });
        } else {
            view.getCardInfoFailed(context.getString(R.string.not_support_fun), index);
        }
    }

    @Override
    public void payByCard(final Database db, String shopNo, final boolean isCoupon, String password, String mbCode, final String mbName, String payType, String payNo, String pwd, String auth, String voucher, final int index) {
        // The trade number ties the local flow record to this payment and is reused by the success
        // callback of either branch.
        final String tradeNo = TradeNoGenerator.genTradeNo();
        Rslt res = PayFlowManager.getDefaultManager().addPayFlowPrepare(db, shopNo, mbCode, tradeNo);
        // Preparing the flow runs synchronously before any network call. If it fails, op_failed is
        // reported and the method stops, so no card request is sent without a prepared flow.
        if (!res.isDefaultBizSuccess()) {
            view.payByCardCallback(false, this.context.getString(R.string.op_failed), null, payType, null, index, mbCode);
            return;
        }
        if (isCoupon) {
            CouponApi.cardConsume(this, getRequestContext(context), shopNo, password, mbCode, payType, payNo, pwd, auth, new ResponseCallback() {

                @Override
                public boolean onSuccess(String result, HttpResponse response) {
                    Rslt<FwyzlPosMbCard> rslt = JsonUtil.defaultInstance().fromJsonRsltObject(result, FwyzlPosMbCard.class);
                    // Only a business success updates the flow. Balance and score are appended to
                    // an empty string to turn them into text.
                    if (rslt.isDefaultBizSuccess()) {
                        // In this branch payType goes into the slot where the other branch passes
                        // the number taken from the reply.
                        PayFlowManager.getDefaultManager().updateCardPaySuccess(db, password, payType, tradeNo, mbName,
                                rslt.getData().MbMobile, rslt.getData().MbName,
                                rslt.getData().CardCurrAmt + "", rslt.getData().CardCurrScore + "",
                                isCoupon);
                    }
                    // The view is called on both success and business failure, with the flag
                    // telling them apart; the YccyPayResponse slot is null in this branch.
                    view.payByCardCallback(rslt.isDefaultBizSuccess(), rslt.getMessage(), rslt.getData(), payType, null, index, mbCode);
                    return false;
                }

                @Override
                public void onFailure(String dataErrOrMsg, Exception e, HttpResponse response) {
                    view.payByCardCallback(false, dataErrOrMsg, null, payType, null, index, mbCode);
                }
            });
        } else {
            // This branch takes no request context, and voucher is used only here.
            CashierRequestApi.requestPayCSYccyWxCard(this, password, mbCode, shopNo, payNo, payNo, voucher, "0", new ResponseCallback() {
                @Override
                public boolean onSuccess(String result, HttpResponse response) {
                    YccyPayResponse yccyPayResponse = YccyPayResponse.parseResponse(result);
                    if (yccyPayResponse.isSuccess()) {
                        // keep the part of the result value before the first '|'
                        String resultNo, resultVal = yccyPayResponse.getResultVal();
                        // For example, a result value of "A1|B2" gives resultNo "A1", while "A1"
                        // with no bar is kept whole.
                        int pos = resultVal.indexOf("|");
                        if (pos != -1)
                            resultNo = resultVal.substring(0, pos);
                        else resultNo = resultVal;
                        // Unlike the coupon branch, mobile, name, balance and score are recorded
                        // as empty strings.
                        PayFlowManager.getDefaultManager().updateCardPaySuccess(db, password, resultNo, tradeNo, mbName,
                                StringUtils.emptyString(), StringUtils.emptyString(),
                                StringUtils.emptyString(), StringUtils.emptyString(), isCoupon);
                    }
                    // The whole response object is passed to the view, and the card data slot is
                    // null.
                    view.payByCardCallback(yccyPayResponse.isSuccess(), yccyPayResponse.getResultMsg(), null, payType, yccyPayResponse, index, mbCode);
                    return false;
                }

                @Override
                public void onFailure(String dataErrOrMsg, Exception e, HttpResponse response) {
                    view.payByCardCallback(false, dataErrOrMsg, null, payType, null, index, mbCode);
                }
            });
        }
    }

    @Override
    public void refundByCard(final Database db, String shopNo, boolean isCoupon, String password, String mbCode, String orderNo,
                             String refundNo, String orderAmt, final String flowNo, final int index) {
        // Refunds are only supported for coupon cards. Otherwise not_support_fun is reported
        // without a request.
        if (isCoupon) {
            CouponApi.cardRefund(this, getRequestContext(context), shopNo, password, mbCode, orderNo, refundNo, orderAmt,
                    new ResponseCallback() {
                        @Override
                        public boolean onSuccess(String result, HttpResponse response) {
                            Rslt<FwyzlPosMbCard> rslt = JsonUtil.defaultInstance().fromJsonRsltObject(result, FwyzlPosMbCard.class);
                            // The local flow named by flowNo is cancelled only after the server
                            // confirms the refund; on any failure this method leaves the flow
                            // untouched.
                            if (rslt.isDefaultBizSuccess()) {
                                PayFlowManager.getDefaultManager().cancelPayFlow(db, flowNo);
                            }
                            view.refundByCardCallback(rslt.isDefaultBizSuccess(), rslt.getMessage(), index);
                            return false;
                        }

                        @Override
                        public void onFailure(String dataErrOrMsg, Exception e, HttpResponse response) {
                            view.refundByCardCallback(false, dataErrOrMsg, index);
                        }
                    });
        } else {
            view.refundByCardCallback(false, this.context.getString(R.string.not_support_fun), index);
        }
    }

    @Override
    public void payByCardEnd(String shopNo, boolean isCoupon, String password, String mobile, String payNo, String venderNo) {
        // The parsed result goes straight to the view, and no local flow is written whatever the
        // outcome.
        CouponApi.cardInfoSEnd(this, getRequestContext(context), shopNo, password, mobile, payNo, venderNo,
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


    /**
     * Every request above passes this presenter as its first argument, and the same object is
     * given to both APIs here, so requests made through either API are included.
     */
    @Override
    public void onDestroy() {
        CouponApi.cancelRequest(this);
        CashierRequestApi.cancelRequest(this);
    }
}
