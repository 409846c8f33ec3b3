/*
 * Runs the online payment steps for a pay dialog: charging a scanned barcode, requesting a QR code
 * to show, querying a payment's status, and closing an order. It also runs a one-second countdown
 * timer that subclasses can use to poll for a result. Each request clears `requesting` and shows a
 * loading view before calling `PayService`. Each callback sets `requesting`, hides the loading
 * view and reports through an abstract hook. The `tradeNo` saved by the barcode and QR callbacks
 * is what later query and close calls send.
 */
package com.telvebex.fwyzl.activity.pay;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import order.PayFlowManager;

import com.telvebex.core.domain.handler.PayBaseHandler;
import com.telvebex.fwyzl.activity.share.BaseDialogActivity;
import com.telvebex.fwyzl.saas.R;

import paymodel.PayQueryResponse;
import e1.TradeNoGenerator;

import payservice.PayService;

import telvebex.model.system.Action;
import telvebex.model.system.IAction;

import util.StringUtils;

/**
 * Subclasses supply the `PayService`, the loading view and all result hooks. Call `loadExtras`
 * first so that `barcode`, `foods` and `totalFee` are set before any pay call uses them.
 */
public abstract class PopOnlinePayBaseDialogActivity extends BaseDialogActivity {

    /**
     * Read from the launch intent by `loadExtras`; sent by `startBarcodePay` as the payment code.
     */
    protected String barcode;
    /**
     * Defaults to 0 when the intent lacks the extra; sent as text built by string concatenation,
     * so 12.5 becomes "12.5" and 12.0 becomes "12.0".
     */
    protected double totalFee;
    protected String foods;
    /**
     * Set from the callback of a barcode or QR request, not when the request is sent;
     * `queryPayStatus` and `closeOrder` pass this value.
     */
    protected String tradeNo;
    /**
     * Set false as each request starts and true in every callback, so `isCloseable` refuses to
     * close while a call is outstanding.
     */
    protected boolean requesting;

    // Polling
    private Handler handler;
    /**
     * The single pending countdown task; replaced on each `startCountdown`, so at most one chain
     * of ticks runs at a time.
     */
    private Runnable pollRunnable;
    protected boolean polling;
    /**
     * Seconds left; decremented only on ticks that arrive while no status query is in flight.
     */
    private int countdown;
    private final int pollIntervalMs = 1000;
    /**
     * Guards `queryPayStatus` against overlapping calls and pauses the countdown while set.
     */
    private boolean querying = false;

    public PopOnlinePayBaseDialogActivity() {
        polling = false;
    }

    /**
     * Subclasses use this to build the launch intent; `loadExtras` reads back the same three keys.
     */
    protected static Intent createIntent(Context context, String barcode, double totalFee, String foods, Class<?> cls) {
        Intent intent = new Intent(context, cls);
        intent.putExtra("barcode", barcode);
        intent.putExtra("foods", foods);
        intent.putExtra("totalFee", totalFee);
        return intent;
    }

    /**
     * Closeable only when no countdown is active and no request is pending; before any request,
     * `requesting` is still false, so the dialog cannot be closed either.
     */
    @Override
    protected boolean isCloseable() {
        if(polling) return false;
        return requesting;
    }

    /**
     * `type` is not sent to the service; it is only handed back through `onClosePayResult` so the
     * caller can tell which close this was.
     */
    protected void closeOrder(final String orderNo, final int type) {
        PayService payService = getPayService();
        if (payService == null) return;
        showLoading2();
        requesting = false;
        // Closes the payment identified by the stored `tradeNo`, with a fresh generated number for
        // this request.
        payService.startClose(this, tradeNo, false, application.getStoreInfo().getDogNo(), orderNo, StringUtils.emptyString(), TradeNoGenerator.genTradeNo(), new PayBaseHandler() {
            public void onSuccess(String tradeNo, String msg, PayQueryResponse response) {
                requesting = true;
                dismissLoading();
                // A null response, a failed response and a successful response that is not yet
                // closed all report through the same hook; only the closed flag of a successful
                // reply yields true.
                if (response == null) {
                    onClosePayResult(false, getString(R.string.op_failed), tradeNo, type, orderNo);
                } else if (!response.isSuccess()) {
                    onClosePayResult(false, response.getResultMsg(), tradeNo, type, orderNo);
                } else {
                    onClosePayResult(response.getResultVal().isClosed(), response.getResultMsg(), tradeNo, type, orderNo);
                }
            }

            @Override
            public void onSuccess(String tradeNo, String msg, Object response) {
                // The generic callback casts and forwards to the typed overload, so a response of
                // any other type would throw `ClassCastException` here.
                this.onSuccess(tradeNo, msg, (PayQueryResponse) response);
            }

            @Override
            public void onFailure(String tradeNo, String msg) {
                requesting = true;
                dismissLoading();
                onClosePayResult(false, msg, tradeNo, type, orderNo);
            }

            @Override
            public void onFailure(String tradeNo, String msg, Exception e) {
                requesting = true;
                dismissLoading();
                onClosePayResult(false, msg, tradeNo, type, orderNo);
            }
        });
    }

    /**
     * Copies the launch extras into fields, then lets the subclass read any further keys of its
     * own.
     */
    protected void loadExtras() {
        Intent intent = getIntent();
        barcode = intent.getStringExtra("barcode");
        foods = intent.getStringExtra("foods");
        totalFee = intent.getDoubleExtra("totalFee", 0);
        onExtrasLoaded(intent);
    }

    /**
     * Runs `tick` once a second with the new count, and `onFinish` once when the count is
     * exhausted, when `isPollingDone` reports true, or when posting fails. For example, with a
     * count of 3 and no queries, the ticks are 2, 1 and 0 at about 1, 2 and 3 seconds, and
     * `onFinish` runs at about 4 seconds.
     */
    protected void startCountdown(int countdown, final IAction.With1 tick, final Action onFinish) {
        this.countdown = countdown;
        // Lazily created on the calling thread, so the first call must come from a thread with a
        // `Looper`, such as the UI thread.
        if (handler == null) handler = new Handler();
        // Drops any earlier countdown so that two chains never decrement the same counter.
        if (pollRunnable != null) handler.removeCallbacks(pollRunnable);
        pollRunnable = new Runnable() {
            @Override
            public void run() {
                // Checked before decrementing, so reaching 0 still allows one more interval in
                // which to poll before finishing.
                if (PopOnlinePayBaseDialogActivity.this.countdown <= 0) {
                    handler.removeCallbacks(pollRunnable);
                    polling = false;
                    if (onFinish != null) onFinish.doAction();
                } else {
                    // the countdown pauses while a status query is running
                    if (!querying) {
                        PopOnlinePayBaseDialogActivity.this.countdown--;
                        if (tick != null) tick.doAction(PopOnlinePayBaseDialogActivity.this.countdown);
                    }

                    // Checked on every tick, even a paused one, so a subclass can end polling as
                    // soon as its result arrives.
                    if (isPollingDone()) {
                        handler.removeCallbacks(pollRunnable);
                        polling = false;
                        if (onFinish != null) onFinish.doAction();
                    } else if (!handler.postDelayed(this, pollIntervalMs)) {
                        polling = false;
                        if (onFinish != null) onFinish.doAction();
                    }
                }
            }
        };
        // `polling` becomes true only after the first tick is queued, which keeps `isCloseable`
        // false until the countdown ends or is cancelled.
        boolean result = handler.postDelayed(pollRunnable, pollIntervalMs);
        if (!result) {
            polling = false;
            if (onFinish != null) onFinish.doAction();
        } else {
            polling = true;
        }
    }

    /**
     * Charges the scanned `barcode` for `totalFee`; the result arrives through
     * `onBarcodePayResult` together with the caller's transaction id.
     */
    protected void startBarcodePay(final String trasactionId) {

        final PayService payService = getPayService();
        if (payService == null) return;
        showLoading2();
        requesting = false;

        // The description is the plain pay subject when the order context has no table number, and
        // otherwise the subject followed by the desk label and table number in parentheses.
        String payTypeDesc = StringUtils.isNullOrTrimEmpty(PayFlowManager.getDefaultManager().getOrCreateOrderPayContext().TableNo) ? getString(R.string.pay_subject) : String.format("%s(%s:%s)", getString(R.string.pay_subject), getString(R.string.bill_desk_no), PayFlowManager.getDefaultManager().getOrCreateOrderPayContext().TableNo);
        payService.startBarcode(this, getAppConfig(),
                barcode, false,
                application.getStoreInfo().getDogNo(),
                String.format("%s%s(%s)", getString(com.umeng.umzid.R.string.app_name), getString(R.string.pay_subject), application.getStoreInfo().getDogNo()),
                "" + totalFee,
                payTypeDesc,
                StringUtils.emptyString(), trasactionId,
                TradeNoGenerator.genTradeNo(),
                "0",
                new PayBaseHandler() {
                    public void onSuccess(String tradeNo, String msg, PayQueryResponse response) {
                        requesting = true;
                        dismissLoading();
                        // Stored before the result hook runs, so a hook that queries or closes at
                        // once already sees this trade number.
                        PopOnlinePayBaseDialogActivity.this.tradeNo = tradeNo;
                        if (response == null) {
                            onBarcodePayResult(false, getString(R.string.pay_failed), tradeNo, trasactionId);
                        } else if (!response.isSuccess()) {
                            onBarcodePayResult(false, response.getResultMsg(), tradeNo, trasactionId);
                        } else {
                            // A successful reply still means failure unless it reports the payment
                            // as paid.
                            if (response.getResultVal().isPaySuccess()) {
                                onBarcodePayResult(true, response.getResultMsg(), tradeNo, trasactionId);
                            } else {
                                onBarcodePayResult(false, response.getResultMsg(), tradeNo, trasactionId);
                            }
                        }
                    }

                    @Override
                    public void onSuccess(String tradeNo, String msg, Object response) {
                        this.onSuccess(tradeNo, msg, (PayQueryResponse) response);
                    }

                    @Override
                    public void onFailure(String tradeNo, String msg) {
                        requesting = true;
                        dismissLoading();
                        PopOnlinePayBaseDialogActivity.this.tradeNo = tradeNo;
                        onBarcodePayResult(false, String.format("%s(%s)", msg, getString(R.string.pay_failed)), tradeNo, trasactionId);
                    }

                    @Override
                    public void onFailure(String tradeNo, String msg, Exception e) {
                        requesting = true;
                        dismissLoading();
                        PopOnlinePayBaseDialogActivity.this.tradeNo = tradeNo;
                        onBarcodePayResult(false, String.format("%s(%s)", msg, getString(R.string.pay_failed)), tradeNo, trasactionId);
                    }
                });
    }

    /**
     * Asks for a payment QR code for `orderNo`. On success, `onQrcodePayResult` receives the
     * picture URL to display; on every failure path the URL is null.
     */
    protected void startQrcodePay(final String orderNo, boolean isWxPay) {

        final PayService payService = getPayService();
        if (payService == null) return;
        requesting = false;
        showLoading2();
        // One handler is shared by both channels, so the WeChat and Alipay requests report
        // identically.
        PayBaseHandler callback = new PayBaseHandler() {
            public void onSuccess(String tradeNo, String msg, PayQueryResponse response) {
                requesting = true;
                dismissLoading();
                PopOnlinePayBaseDialogActivity.this.tradeNo = tradeNo;
                if (response == null) {
                    onQrcodePayResult(false, getString(R.string.pay_qrcode_request_failed), tradeNo, null, orderNo);
                } else if (!response.isSuccess()) {
                    onQrcodePayResult(false, response.getResultMsg(), tradeNo, null, orderNo);
                } else {
                    onQrcodePayResult(true, response.getResultMsg(), tradeNo, response.getResultVal().getPicUrl(), orderNo);
                }
            }

            @Override
            public void onSuccess(String tradeNo, String msg, Object response) {
                this.onSuccess(tradeNo, msg, (PayQueryResponse) response);
            }

            @Override
            public void onFailure(String tradeNo, String msg) {
                requesting = true;
                dismissLoading();
                PopOnlinePayBaseDialogActivity.this.tradeNo = tradeNo;
                onQrcodePayResult(false, String.format("%s(%s)", msg, getString(R.string.pay_failed)), tradeNo, null, orderNo);
            }

            @Override
            public void onFailure(String tradeNo, String msg, Exception e) {
                requesting = true;
                dismissLoading();
                PopOnlinePayBaseDialogActivity.this.tradeNo = tradeNo;
                onQrcodePayResult(false, String.format("%s(%s)", msg, getString(R.string.pay_failed)), tradeNo, null, orderNo);
            }
        };

        // The two service calls take the same arguments and differ only in the channel requested.
        if (isWxPay) {
            payService.startWxQrcode(this, getAppConfig(),
                    application.getStoreInfo().getDogNo(),
                    getString(com.umeng.umzid.R.string.app_name) + getString(R.string.pay_subject) + "(" + application.getStoreInfo().getDogNo() + ")",
                    "" + totalFee,
                    getString(R.string.pay_subject),
                    StringUtils.emptyString(),
                    TradeNoGenerator.genTradeNo(),
                    "0",
                    foods,
                    orderNo,
                    callback);
        } else {
            payService.startAliQrcode(this, getAppConfig(),
                    application.getStoreInfo().getDogNo(),
                    getString(com.umeng.umzid.R.string.app_name) + getString(R.string.pay_subject) + "(" + application.getStoreInfo().getDogNo() + ")",
                    "" + totalFee,
                    getString(R.string.pay_subject),
                    StringUtils.emptyString(),
                    TradeNoGenerator.genTradeNo(),
                    "0",
                    foods,
                    orderNo,
                    callback);
        }

    }

    /**
     * Reports the payment state of `orderNo` through either `onOrderClosed` or `onQueryResult`.
     * `showLoading` lets silent background polls skip the loading view.
     */
    protected void queryPayStatus(final String orderNo, final boolean showLoading) {

        final PayService payService = getPayService();
        if (payService == null) return;
        // A call made while a query is in flight returns without doing anything, so polling ticks
        // never stack requests.
        if(querying) return;
        querying = true;
        if (showLoading) showLoading2();
        // Set after the querying check, so an ignored call leaves `requesting` unchanged.
        requesting = false;
        payService.startQuery2(this, tradeNo, false, application.getStoreInfo().getDogNo(), orderNo, StringUtils.emptyString(), TradeNoGenerator.genTradeNo(), new PayBaseHandler() {
            public void onSuccess(String tradeNo, String msg, PayQueryResponse response) {
                requesting = true;
                querying = false;
                if (showLoading) dismissLoading();
                if (response == null) {
                    onQueryResult(false, getString(R.string.pay_failed), tradeNo, orderNo);
                } else if (!response.isSuccess()) {
                    onQueryResult(false, response.getResultMsg(), tradeNo, orderNo);
                } else {
                    // A closed order goes to its own hook and is never reported as a failed
                    // payment.
                    if(response.getResultVal().isClosed())
                        onOrderClosed(response.getResultMsg(), tradeNo, orderNo);
                    else
                        onQueryResult(response.getResultVal().isPaySuccess(), response.getResultMsg(), tradeNo, orderNo);
                }
            }

            @Override
            public void onSuccess(String tradeNo, String msg, Object response) {
                this.onSuccess(tradeNo, msg, (PayQueryResponse) response);
            }

            @Override
            public void onFailure(String tradeNo, String msg) {
                requesting = true;
                querying = false;
                if (showLoading) dismissLoading();
                onQueryResult(false, String.format("%s(%s)", msg, getString(R.string.pay_failed)), tradeNo, orderNo);
            }

            @Override
            public void onFailure(String tradeNo, String msg, Exception e) {
                requesting = true;
                querying = false;
                if (showLoading) dismissLoading();
                onQueryResult(false, String.format("%s(%s)", msg, getString(R.string.pay_failed)), tradeNo, orderNo);
            }
        });
    }

    /**
     * `onCancel` runs only if a countdown was started at some point; otherwise nothing happens.
     */
    protected void cancelCountdown(Action onCancel) {
        if (handler != null && pollRunnable != null) {
            handler.removeCallbacks(pollRunnable);
            polling = false;
            if (onCancel != null) onCancel.doAction();
        }
    }

    /**
     * Called at the end of `loadExtras`, after the shared fields are set.
     */
    protected abstract void onExtrasLoaded(Intent intent);

    /**
     * Every request method returns early without a callback when this returns null.
     */
    protected abstract PayService getPayService();

    protected abstract void onQueryResult(boolean success, String msg, String tradeNo, String orderNo);

    protected abstract void onOrderClosed(String msg, String tradeNo, String orderNo);

    protected abstract void onQrcodePayResult(boolean success, String msg, String tradeNo, String picUrl, String orderNo);

    protected abstract void onBarcodePayResult(boolean success, String msg, String tradeNo, String transationId);

    protected abstract void onClosePayResult(boolean success, String msg, String tradeNo, int type, String orderNo);

    /**
     * Polled on each countdown tick; true stops the countdown and runs its finish action.
     */
    protected abstract boolean isPollingDone();

    /**
     * Shown before each request; `queryPayStatus` shows it only when asked to.
     */
    protected abstract void showLoading2();

    protected abstract void dismissLoading();
}
