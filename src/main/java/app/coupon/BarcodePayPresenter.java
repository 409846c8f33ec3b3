/*
 * Drives a barcode payment and, while its outcome is unsettled, polls for the final result, ending
 * every path in PayCallback.payTransFinished. startBarcode stores the order context and hands
 * payHandler to PayService. payHandler either finishes at once or calls startQuery, whose replies
 * go to queryHandler. queryHandler finishes on a definite result and otherwise calls onQueryRetry,
 * which reschedules startQuery every 3 seconds until retryCount runs out. outTradeNo, set by
 * payHandler, must be known before a query runs, and onDestroy drops pending retries.
 */
package app.coupon;

import android.content.Context;
import android.os.Handler;

import com.telvebex.core.domain.handler.PayBaseHandler;
import com.telvebex.fwyzl.saas.R;

import paycontract.BarcodePayController;
import paycontract.PayCallback;

import paymodel.PayQueryResponse;
import e1.TradeNoGenerator;

import payservice.PayService;

import util.StringUtils;

public class BarcodePayPresenter implements BarcodePayController {
    private PayService payService;
    private String barcode;
    private String outTradeNo;
    private String orderNo;
    private String payTitle;
    private final Context context;
    private final PayCallback payCallback;
    /**
     * onQueryRetry pre-decrements this, so starting from 8 it allows eight delayed re-queries
     * (values 7 down to 0) and fails on the ninth retryable reply, at -1.
     */
    private int retryCount = 8;
    private PayBaseHandler<PayQueryResponse> payHandler = new PayBaseHandler<PayQueryResponse>() {
        @Override
        public void onSuccess(String tradeNo,
                String remark, PayQueryResponse payRelust) {
            // Kept from every reply, failures included, so that a later startQuery, including one
            // from retryQuery, polls this trade.
            outTradeNo = tradeNo;
            if (payRelust == null) {
                payCallback.payTransFinished(
                        getStringRes(R.string.pay_failed), false,
                        orderNo, null, payTitle);
                return;
            }

            if (!payRelust.isSuccess()) {
                payCallback.payTransFinished(payRelust.getResultMsg(),
                        false, orderNo, null, payTitle);
                return;
            }

            // 支付结果未确定成功时开始轮询查询
            if (payRelust.getResultVal().isPaySuccess()) {
                payCallback.payTransFinished(payRelust.getResultMsg(), true,
                        orderNo, payRelust.getResultVal().getTotalFee(), payTitle);
            } else {
                startQuery();
            }
        }

        @Override
        public void onFailure(String tradeNo, String error) {
            outTradeNo = tradeNo;
            // A transport failure of the initial request ends the payment directly, shown as
            // "error(localized pay_failed text)". No query is attempted.
            payCallback.payTransFinished(
                    String.format("%s(%s)", error, getStringRes(R.string.pay_failed)),
                    false, orderNo, null, payTitle);
        }

        @Override
        public void onFailure(String tradeNo, String error, Exception e) {
            outTradeNo = tradeNo;
            payCallback.payTransFinished(
                    String.format("%s(%s)", error, getStringRes(R.string.pay_failed)),
                    false, orderNo, null, payTitle);
        }
    };

    private String getStringRes(int id) {
        return this.context.getString(id);
    }

    /**
     * It has no Looper argument, so it posts onto the looper of the thread that constructs the
     * presenter, and retries run there.
     */
    private Handler handler = new Handler();

    private final PayBaseHandler<PayQueryResponse> queryHandler = new PayBaseHandler<PayQueryResponse>() {
        @Override
        public void onSuccess(String tradeNo,
                String resultMsg, PayQueryResponse payRelust) {
            if (payRelust == null) {
                onQueryRetry(getStringRes(R.string.pay_failed));
                return;
            }

            if (!payRelust.isSuccess()) {
                // 仍然在支付中，则继续查询
                if (payRelust.getResultVal().isPayProcessing()) {
                    onQueryRetry(payRelust.getResultMsg());
                } else {
                    // Any unsuccessful state other than processing ends the payment as failed,
                    // without more polling.
                    payCallback.payTransFinished(payRelust.getResultMsg(),
                            false, orderNo, null, payTitle);
                }
                return;
            }

            // This is checked before isPaySuccess, so a closed trade ends as failed even when the
            // reply itself is successful.
            if (payRelust.getResultVal().isClosed()) {
                payCallback.payTransFinished(payRelust.getResultMsg(),
                        false, orderNo, null, payTitle);
                return;
            }

            if (!payRelust.getResultVal().isPaySuccess()) {
                onQueryRetry(payRelust.getResultMsg());
                return;
            }

            payCallback.payTransFinished(payRelust.getResultMsg(), true,
                    orderNo, payRelust.getResultVal().getTotalFee(), payTitle);
        }

        @Override
        public void onFailure(String tradeNo, String error) {
            // Unlike the initial request, a transport failure during polling uses up one retry
            // instead of ending the payment.
            onQueryRetry(
                    String.format("%s(%s)", error, getStringRes(R.string.pay_failed)));
        }

        @Override
        public void onFailure(String tradeNo, String error, Exception e) {
            onQueryRetry(
                    String.format("%s(%s)", error, getStringRes(R.string.pay_failed)));
        }
    };

    /**
     * Example: with retryCount 1, the first call decrements it to 0 and posts a query 3000 ms
     * later. The next call decrements it to -1 and finishes with this error as the message.
     */
    private void onQueryRetry(String error) {
        if (--retryCount < 0) {
            payCallback.payTransFinished(error, false, orderNo, null, payTitle);
        } else {
            this.handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    startQuery();
                    // This reports the remaining count after the query is sent. The count is not
                    // decremented here.
                    payCallback.payQuerying(retryCount);
                }
            }, 3000);
        }
    }

    public BarcodePayPresenter(Context context, PayCallback callback) {
        this.payCallback = callback;
        this.context = context;
    }

    @Override
    public void startBarcode(PayService payService,
            Object rsltVal, boolean isOldBarcode, String oldBarcode,
            boolean addOrderIcp, final String barcode,
            String reqHost, String iniIpAddr, String versionAndPort,
            String mobileMachineCode, final String orderNo, String wxOpenId,
            String outTradeNo, String payTitle) {
        // Each payment starts with the full retry budget.
        this.retryCount = 8;
        this.payService = payService;
        this.barcode = barcode;
        this.payTitle = payTitle;
        this.orderNo = orderNo;
        payService.startBarcode(this, isOldBarcode, oldBarcode,
                addOrderIcp, barcode,
                reqHost, iniIpAddr, versionAndPort,
                mobileMachineCode, orderNo, wxOpenId,
                outTradeNo, this.payHandler);
    }

    private void startQuery() {
        // Each query sends outTradeNo from payHandler, a new number from
        // TradeNoGenerator.genTradeNo() and an empty string, and routes its reply to queryHandler.
        this.payService.startQuery2(BarcodePayPresenter.this, this.outTradeNo,
                false, this.barcode, this.orderNo, StringUtils.emptyString(),
                TradeNoGenerator.genTradeNo(),
                this.queryHandler);
    }

    @Override
    public void onDestroy() {
        // Cancels any retry still waiting out its 3-second delay, so that retry sends no new
        // query.
        this.handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void retryQuery(int retryCount) {
        // Sets the budget directly and queries at once, without the delay. Passing 0 means the
        // next retryable reply ends the payment.
        this.retryCount = retryCount;
        startQuery();
    }
}
