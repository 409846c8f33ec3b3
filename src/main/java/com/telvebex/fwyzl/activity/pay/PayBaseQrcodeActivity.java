/*
 * Runs a QR-code payment screen: each attempt gets a new outFlowNo and asks the subclass to
 * request a code, and a successful reply to payHandler loads the code image and starts polling.
 * Polling queries the trade status through queryHandler once a second for up to QUERY_FOR_SECONDS
 * ticks, and a paid result swaps in a success image and submits the online payment. Refreshing and
 * leaving both close the current trade first through closeThenRun. Leaving also sets
 * finishOnFailure, so one last query ends the screen unless the trade turns out paid. The flags
 * payConfirmed, querying and elapsedSeconds are shared by the click handlers, the poll runnable
 * and the query callbacks.
 */
package com.telvebex.fwyzl.activity.pay;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.telvebex.core.domain.handler.PayBaseHandler;
import com.telvebex.fwyzl.saas.R;

import qrpay.PayResponse;
import e1.TradeNoGenerator;

import java.util.Locale;

import util.StringUtils;

import telvebex.model.system.Action;

import t1.BillManager;

/**
 * Subclasses supply the layout and the payment request; payHandler is handed to no call in this
 * class, so a subclass must pass it to its request for the QR image and polling to start.
 */
public abstract class PayBaseQrcodeActivity extends PayBaseActivity {

    TextView tipsText;
    TextView counterText;
    SimpleDraweeView qrcodeImage;
    Button refreshButton;
    Button payFinishButton;
    Button checkResultButton;
    
    TextView payAmountText;
    
    /**
     * Becomes true when the trade is seen as paid, when the leave dialog is accepted, or when
     * finish is pressed; while false, back navigation asks for confirmation instead of leaving.
     */
    private boolean payConfirmed = false;
    /**
     * Set only by finishPayment; from then on every unpaid or failed query outcome closes the
     * activity.
     */
    private boolean finishOnFailure = false;
    /**
     * True while a status query is outstanding, so pollQuery skips a tick instead of sending
     * overlapping requests; every unpaid or failed outcome in queryHandler clears it.
     */
    private boolean querying = false;
    /**
     * Poll ticks since the last startPolling, counted from 0 up to QUERY_FOR_SECONDS.
     */
    private int elapsedSeconds = 0;
    /**
     * At one tick per second a polling run lasts about 20 seconds.
     */
    private final static int QUERY_FOR_SECONDS = 20;
    
    /**
     * The layout must contain every view id looked up in onCreate, or the casts and listener calls
     * there fail.
     */
    protected abstract int getLayoutId();
    
    /**
     * Called by startPayment after outFlowNo has been replaced, so the request belongs to the new
     * trade number.
     */
    protected abstract void requestPayment();

    /**
     * Callbacks for requestPayment. Each one switches to the UI thread and keeps tag in extraTag,
     * which later close and query calls send back.
     */
    protected PayBaseHandler payHandler = new PayBaseHandler(){

        @Override
        public void onFailure(final String tag, final String msg) {
            PayBaseQrcodeActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    PayBaseQrcodeActivity.this.extraTag = tag;
                    PayBaseQrcodeActivity.this.refreshButton.setEnabled(true);
                    PayBaseQrcodeActivity.this.showMessageBox(R.string.pay_qrcode_request_failed, true, true, 5);
                }
            });
        }

        @Override
        public void onSuccess(String tag, String msg, Object response) {
            // The generic response is cast to PayResponse; a response of another type would throw
            // ClassCastException here.
            onSuccess(tag, msg, (PayResponse) response);
        }

        public void onSuccess(final String tag, final String msg, final PayResponse payResponse) {
            PayBaseQrcodeActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    PayBaseQrcodeActivity.this.extraTag = tag;
                    // A null or unsuccessful reply leaves polling off and re-enables refresh, so
                    // the only way on is another code request.
                    if (payResponse == null) {
                        PayBaseQrcodeActivity.this.refreshButton.setEnabled(true);
                        PayBaseQrcodeActivity.this.showMessageBox(R.string.pay_qrcode_request_failed, true, true, 5);
                        return;
                    }
                    if (!payResponse.isSuccess()) {
                        PayBaseQrcodeActivity.this.refreshButton.setEnabled(true);
                        // The server's result message is passed to notNullString with the generic
                        // failure text as the alternative.
                        PayBaseQrcodeActivity.this.showMessageBox(StringUtils.notNullString(payResponse.getResultMsg(),
                                PayBaseQrcodeActivity.this.getString(R.string.pay_qrcode_request_failed)), true, true, 5);
                        return;
                    }
                    // The picture URL from the reply is loaded by Fresco's SimpleDraweeView;
                    // polling starts only now, with its first tick one second later.
                    PayBaseQrcodeActivity.this.qrcodeImage.setImageURI(Uri.parse(payResponse.getResultVal().getPicUrl()));
                    PayBaseQrcodeActivity.this.startPolling();
                }
            });
        }

        @Override
        public void onFailure(final String tag, final String msg, final Exception ex) {
            PayBaseQrcodeActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    PayBaseQrcodeActivity.this.extraTag = tag;
                    PayBaseQrcodeActivity.this.refreshButton.setEnabled(true);
                    PayBaseQrcodeActivity.this.showMessageBox(R.string.pay_qrcode_request_failed, true, true, 5);
                }
            });
        }
    };
    
    /**
     * Shared by pollQuery and queryOnce. A null reply, an unsuccessful reply, a closed trade and
     * an unpaid trade are all handled alike: clear querying, keep the message, show it on the
     * counter and finish if finishOnFailure is set. Only a paid trade goes on to submission.
     */
    private final PayBaseHandler queryHandler = new PayBaseHandler(){

        @Override
        public void onFailure(String tag, String msg) {
            // Unlike onSuccess, this does not switch to the UI thread itself; showPollCounter
            // posts its own view update.
            PayBaseQrcodeActivity.this.querying = false;
            PayBaseQrcodeActivity.this.lastMessage = msg;
            PayBaseQrcodeActivity.this.showPollCounter(PayBaseQrcodeActivity.this.lastMessage);
            if (PayBaseQrcodeActivity.this.finishOnFailure) {
                PayBaseQrcodeActivity.this.finish();
            }
        }

        @Override
        public void onSuccess(String tag, String msg, Object response) {
            onSuccess(tag, msg, (PayResponse) response);
        }

        public void onSuccess(String tag, String msg, final PayResponse payResponse) {
            PayBaseQrcodeActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (payResponse == null) {
                        PayBaseQrcodeActivity.this.querying = false;
                        PayBaseQrcodeActivity.this.lastMessage = PayBaseQrcodeActivity.this.getString(R.string.pay_failed);
                        PayBaseQrcodeActivity.this.showPollCounter(PayBaseQrcodeActivity.this.lastMessage);
                        if (PayBaseQrcodeActivity.this.finishOnFailure) {
                            PayBaseQrcodeActivity.this.finish();
                        }
                        return;
                    }
                    if (!payResponse.isSuccess()) {
                        PayBaseQrcodeActivity.this.querying = false;
                        PayBaseQrcodeActivity.this.lastMessage = payResponse.getResultMsg();
                        PayBaseQrcodeActivity.this.showPollCounter(PayBaseQrcodeActivity.this.lastMessage);
                        if (PayBaseQrcodeActivity.this.finishOnFailure) {
                            PayBaseQrcodeActivity.this.finish();
                        }
                        return;
                    }
                    // A closed trade cannot be paid any more, so it is reported like an unpaid
                    // one.
                    if (payResponse.getResultVal().isClosed()) {
                        PayBaseQrcodeActivity.this.querying = false;
                        PayBaseQrcodeActivity.this.lastMessage = payResponse.getResultMsg();
                        PayBaseQrcodeActivity.this.showPollCounter(PayBaseQrcodeActivity.this.lastMessage);
                        if (PayBaseQrcodeActivity.this.finishOnFailure) {
                            PayBaseQrcodeActivity.this.finish();
                        }
                        return;
                    }
                    if (!payResponse.getResultVal().isPaySuccess()) {
                        PayBaseQrcodeActivity.this.querying = false;
                        PayBaseQrcodeActivity.this.lastMessage = payResponse.getResultMsg();
                        PayBaseQrcodeActivity.this.showPollCounter(PayBaseQrcodeActivity.this.lastMessage);
                        if (PayBaseQrcodeActivity.this.finishOnFailure) {
                            PayBaseQrcodeActivity.this.finish();
                        }
                        return;
                    }
                    // succeeded
                    PayBaseQrcodeActivity.this.stopPolling();
                    PayBaseQrcodeActivity.this.qrcodeImage.setImageURI(Uri.parse("res://" + PayBaseQrcodeActivity.this.getPackageName() + "/" + R.drawable.btn_cashier_ok));
                    PayBaseQrcodeActivity.this.refreshButton.setVisibility(View.GONE);
                    PayBaseQrcodeActivity.this.payConfirmed = true;
                    PayBaseQrcodeActivity.this.submitOnlinePay();
                }
            });
        }

        @Override
        public void onFailure(String tag, String msg, Exception ex) {
            PayBaseQrcodeActivity.this.querying = false;
            // Falls back to the exception's message when msg is null.
            PayBaseQrcodeActivity.this.lastMessage = StringUtils.notNullString(msg, ex.getMessage());
            PayBaseQrcodeActivity.this.showPollCounter(PayBaseQrcodeActivity.this.lastMessage);
            if (PayBaseQrcodeActivity.this.finishOnFailure) {
                PayBaseQrcodeActivity.this.finish();
            }
        }
    };
    
    /**
     * A no-argument Handler binds to the looper of the thread that builds the activity, the main
     * thread, so pollRunnable and its view changes run on the UI thread.
     */
    private final Handler pollHandler = new Handler();
    /**
     * Trace: startPolling sets the count to 0 and posts the first run after 1s. Runs 1 to 20 each
     * increment the count, query and reschedule. Run 21 sees 20 and calls stopPolling, so at most
     * 20 queries go out. A tick skipped because querying is still true still counts.
     */
    Runnable pollRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                if (PayBaseQrcodeActivity.this.elapsedSeconds < QUERY_FOR_SECONDS) {
                    PayBaseQrcodeActivity.this.elapsedSeconds++;
                    PayBaseQrcodeActivity.this.pollQuery();
                    PayBaseQrcodeActivity.this.pollHandler.postDelayed(this, 1000L);
                } else {
                    PayBaseQrcodeActivity.this.stopPolling();
                }
            } catch (Exception ex) {
                PayBaseQrcodeActivity.this.querying = false;
                PayBaseQrcodeActivity.this.stopPolling();
                PayBaseQrcodeActivity.this.setCounterText(StringUtils.notNullString(ex.getMessage(),
                        PayBaseQrcodeActivity.this.getString(R.string.pay_failed)));
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Intent extras are read before the base onCreate runs.
        readIntentExtras();
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());
        refreshButton = (Button) findViewById(R.id.btnRefresh);
        payFinishButton = (Button) findViewById(R.id.btnPayFinish);
        checkResultButton = (Button) findViewById(R.id.btnCheckResult);
        tipsText = (TextView) findViewById(R.id.tvTips);
        counterText = (TextView) findViewById(R.id.tvCounter);
        qrcodeImage = (SimpleDraweeView) findViewById(R.id.imgQrcode);
        payAmountText = (TextView) findViewById(R.id.tvPayAmount);
        payFinishButton.setOnClickListener(view -> onPayFinishClick(view));
        checkResultButton.setOnClickListener(view -> onCheckResultClick(view));
        refreshButton.setOnClickListener(view -> onRefreshClick(view));
        // The toolbar back arrow leaves through finishPayment only once handleBackPress lets it
        // through; otherwise the confirm dialog is shown.
        initToolbar(title).setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (PayBaseQrcodeActivity.this.handleBackPress()) {
                    PayBaseQrcodeActivity.this.finishPayment();
                }
            }
        });
        // Shows the amount the bill still has left to pay.
        payAmountText.setText(BillManager.getDefaultManager().getLeftShouldPayAmtString());
        counterText.setText(StringUtils.emptyString());
        // Runs last because startPayment disables refreshButton, which must already be bound.
        startPayment();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes queued poll ticks so pollRunnable does not run against a destroyed activity.
        stopPolling();
    }

    @Override
    protected boolean handleBackPress() {
        // The 10 passed to showConfirm matches the request code checked in onActivityResult;
        // returning false keeps the screen open until the dialog answers.
        if (!payConfirmed) {
            showConfirm(R.string.pay_inprocessing, 10);
            return false;
        }
        return super.handleBackPress();
    }
    
    /**
     * Closes the current trade (extraTag, outFlowNo) under a fresh trade number. Then it runs action on
     * the UI thread whether the close succeeded or failed. With no dataManager it runs action at once.
     */
    private void closeThenRun(final Action action) {
        // Without a dataManager the action runs at once, on the caller's thread.
        if (dataManager == null) {
            action.doAction();
            return;
        }
        // The close uses the current extraTag and outFlowNo. Each of the three callbacks runs the
        // action, so a failed close still lets refresh or leaving go ahead.
        dataManager.startClose(this, extraTag, false,
                application.getStoreInfo().getDogNo(), outFlowNo, StringUtils.emptyString(),
                TradeNoGenerator.genTradeNo(), new PayBaseHandler() {
                    @Override
                    public void onSuccess(String outTradeNo, String resultMsg, Object response) {
                        onSuccess(outTradeNo, resultMsg, (PayResponse) response);
                    }

                    public void onSuccess(String outTradeNo, String resultMsg, final PayResponse payResponse) {
                        PayBaseQrcodeActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() { action.doAction(); }
                        });
                    }

                    @Override
                    public void onFailure(String outTradeNo, String resultMsg, Exception ex) {
                        PayBaseQrcodeActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() { action.doAction(); }
                        });
                    }

                    @Override
                    public void onFailure(String outTradeNo, String resultMsg) {
                        PayBaseQrcodeActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() { action.doAction(); }
                        });
                    }
                });
    }

    /**
     * 刷新：关闭原交易后重新请求支付二维码
     */
    private void onRefreshClick(View view) {
        closeAndRefresh();
    }
    
    /**
     * The close must run before startPayment, because startPayment replaces outFlowNo and the
     * close would then target the new, unrequested trade.
     */
    private void closeAndRefresh() {
        closeThenRun(new Action() {
            @Override
            public void doAction() { PayBaseQrcodeActivity.this.startPayment(); }
        });
    }
    
    private void onCheckResultClick(View view) {
        // A manual check restarts the count at 0, giving another 20 ticks; it is allowed only
        // while checkResultButton is visible, i.e. while not polling.
        startPolling();
    }

    private void onPayFinishClick(View view) {
        payFinish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Accepting the leave dialog sets payConfirmed, so handleBackPress now defers to the base
        // class and, if that allows it, finishPayment runs; a cancelled dialog changes nothing.
        if (requestCode == 10 && resultCode == Activity.RESULT_OK) {
            this.payConfirmed = true;
            if (handleBackPress()) {
                finishPayment();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Leaving closes the trade, then stops polling and queries once. A paid result still submits
     * the payment through queryHandler; any other outcome finishes because finishOnFailure is now
     * set.
     */
    private void finishPayment() {
        if (dataManager == null) {
            finish();
            return;
        }
        closeThenRun(new Action() {
            @Override
            public void doAction() {
                PayBaseQrcodeActivity.this.finishOnFailure = true;
                PayBaseQrcodeActivity.this.stopPolling();
                PayBaseQrcodeActivity.this.queryOnce();
            }
        });
    }
    
    private void startPayment() {
        // Refresh stays disabled from here until payHandler reports a failure or polling stops.
        showLongOrShortToast(getString(R.string.pay_qrcode_loading));
        refreshButton.setEnabled(false);
        // Each attempt, including each refresh, gets a fresh trade number.
        outFlowNo = TradeNoGenerator.genTradeNo();
        requestPayment();
    }

    /**
     * 开始定时查询交易结果。
     * 每秒查询一次，最多查询20次；
     */
    private void startPolling() {
        // The counter restarts from 0 on every call. checkResultButton is hidden until stopPolling
        // shows it again.
        this.refreshButton.setEnabled(false);
        this.elapsedSeconds = 0;
        this.checkResultButton.setVisibility(View.INVISIBLE);
        pollHandler.postDelayed(this.pollRunnable, 1000L);
    }
    
    private void pollQuery() {
        // Skips this tick while the previous query is still outstanding; the tick is still counted
        // by pollRunnable.
        if (this.querying) {
            return;
        }
        this.querying = true;
        // On the third tick the counter shows the querying label followed by "(3)"; Locale.CHINA
        // fixes how the number is formatted.
        setCounterText(String.format(Locale.CHINA, "%s(%d)", this.getString(R.string.pay_querying_s), elapsedSeconds));
        // Each query carries extraTag from the code request, the current outFlowNo and a fresh
        // trade number of its own.
        dataManager.startQuery2(this, extraTag, false, 
                application.getStoreInfo().getDogNo(), outFlowNo, StringUtils.emptyString(), 
                TradeNoGenerator.genTradeNo(), queryHandler);
    }
    
    private void setCounterText(final String text) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The null check covers calls made before the views are bound in onCreate.
                if (PayBaseQrcodeActivity.this.counterText == null) {
                    return;
                }
                PayBaseQrcodeActivity.this.counterText.setText(text);
            }
        });
    }
    
    /**
     * Unlike pollQuery, this is not gated by querying and leaves elapsedSeconds alone; progress
     * goes to tipsText instead of the counter.
     */
    private void queryOnce() {
        showPayMessage(getString(R.string.pay_querying));
        dataManager.startQuery2(this, extraTag, false, 
                application.getStoreInfo().getDogNo(), outFlowNo, StringUtils.emptyString(), 
                TradeNoGenerator.genTradeNo(), queryHandler);
    }

    private void stopPolling() {
        this.refreshButton.setEnabled(true);
        this.checkResultButton.setVisibility(View.VISIBLE);
        // Only queued ticks are removed; a query already sent still reports to queryHandler.
        pollHandler.removeCallbacks(pollRunnable);
    }
    
    private void showPollCounter(final String text) {
        // Writes only when the count is exactly 20, so just the outcome of the last tick reaches
        // the counter. For example, an unpaid result at tick 5 leaves the "querying(5)" text in
        // place.
        if (this.elapsedSeconds != QUERY_FOR_SECONDS) {
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (PayBaseQrcodeActivity.this.counterText == null) {
                    return;
                }
                PayBaseQrcodeActivity.this.counterText.setText(text);
            }
        });
    }
    
    @Override
    protected void showPayMessage(final String msg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The null check covers calls made before the views are bound.
                if (PayBaseQrcodeActivity.this.tipsText == null) {
                    return;
                }
                PayBaseQrcodeActivity.this.tipsText.setText(msg);
            }
        });
    }
    
    @Override
    protected void showErrorMessage(String message) {
        // The reason follows in brackets only when message is not blank. The finish button is then shown
        // so the submission can be retried.
        showMessageBox(StringUtils.isNullOrTrimEmpty(message) ?
                String.format(Locale.CHINA, "%s", getString(R.string.report_pay_finish_failed)) :
                String.format(Locale.CHINA, "%s(%s)", getString(R.string.report_pay_finish_failed), message), true, true, 5);
        payFinishButton.setVisibility(View.VISIBLE);
    }
    
    public void payFinish() {
        // Marks the payment confirmed before submitting, so back navigation is no longer held by
        // the confirm dialog. The finish button calls this to retry the submission after
        // showErrorMessage has revealed it.
        payConfirmed = true;
        submitOnlinePay();
    }
}
