/*
 * Runs a barcode payment screen for the bill's remaining amount. onCreate binds the views and
 * starts a barcode payment request whose result goes to barcodeHandler. If that result is not yet
 * paid, counterTask polls the status once a second through queryHandler until a paid result stops
 * it. A confirmed back press or toolbar tap can close the payment, after which one last query
 * decides whether the screen finishes. The flags querying, closeRequested and payCompleted are
 * shared across these callbacks to control overlapping queries, finishing and back navigation.
 */
package com.telvebex.fwyzl.activity.pay;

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

import t1.BillManager;

public abstract class PayBaseBarcodeActivity extends PayBaseActivity {
    //region #1 Controller

    TextView counterView;
    Button payFinishButton;
    TextView payAmountView;
    SimpleDraweeView qrcodeImage;
    TextView tipsView;
    /**
     * Seconds since polling started; startCounter resets it, and each tick increments it before
     * showing it next to the querying text.
     */
    private int elapsedSeconds = 0;
    /**
     * Set while a polled query is in flight so that ticks skip until queryHandler clears it. It is
     * not cleared on a paid result, but the counter is stopped by then.
     */
    private boolean querying = false;
    /**
     * Set once a close request returns in any form; from then on every unpaid or failed query
     * result finishes the activity.
     */
    private boolean closeRequested = false;
    /**
     * While false, handleBackPress shows a confirmation instead of leaving.
     */
    private boolean payCompleted = false;
    private final Handler timerHandler = new Handler();

    // Polls the payment status once per second until stopped
    Runnable counterTask = new Runnable() {
        @Override
        public void run() {
            try {
                // The count goes up even when the previous query is still running, so the number
                // shown reflects elapsed time, not the number of queries sent.
                elapsedSeconds += 1;
                queryPayStatus();
            } catch (Exception e) {
                //ignore
            }
            // Reposting happens outside the try block so that an exception in one tick does not
            // end polling; only stopCounter breaks the loop.
            timerHandler.postDelayed(this, 1000);
        }
    };

    /**
     * The first query runs one second after the call, not at once.
     */
    private void startCounter() {
        elapsedSeconds = 0;
        timerHandler.postDelayed(counterTask, 1000);
    }

    /**
     * Sends one status query for outFlowNo, using a fresh trade number as the request's own id.
     */
    private void queryPayStatus() {
        if (querying) {
            return;
        }
        querying = true;
        // After the third tick, for example, the counter shows the querying text followed by
        // "(3)".
        setCounterText(String.format(Locale.CHINA, "%s(%d)",
                getString(R.string.pay_querying_s),
                elapsedSeconds));
        dataManager.startQuery2(this,
                extraTag,
                false,
                application.getStoreInfo().getDogNo(),
                outFlowNo,
                StringUtils.emptyString(),
                TradeNoGenerator.genTradeNo(),
                queryHandler);
    }

    /**
     * Used after a close request: it ignores and leaves the querying flag alone, so it runs even
     * while a polled query is pending, and it writes to the tips view instead of the counter.
     */
    private void queryPayStatusNow() {
        showPayMessage(getString(R.string.pay_querying));
        dataManager.startQuery2(this,
                extraTag,
                false,
                application.getStoreInfo().getDogNo(),
                outFlowNo,
                StringUtils.emptyString(),
                TradeNoGenerator.genTradeNo(),
                queryHandler);
    }

    private void stopCounter() {
        timerHandler.removeCallbacks(counterTask);
    }

    /**
     * Callbacks may arrive off the UI thread, so the text is posted there and dropped if the view
     * was never bound.
     */
    private void setCounterText(final String text) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (counterView == null) return;
                counterView.setText(text);
            }
        });
    }

    /**
     * Request code 11 ties the confirmation dialog to onActivityResult, which handles the user's
     * answer.
     */
    @Override
    protected boolean handleBackPress() {
        if (!payCompleted) {
            showConfirm(R.string.pay_inprocessing, 11);
            return false;
        } else {
            return super.handleBackPress();
        }
    }
    //endregion

    private void closePayment() {
        if (dataManager == null) return;

        // The close request targets the same outFlowNo that startBarcodePay created. All four
        // outcomes behave alike: polling stops and one immediate query follows, whose result
        // finishes the activity unless it reports a paid order.
        dataManager.startClose(
                this,
                extraTag,
                false,
                application.getStoreInfo().getDogNo(),
                outFlowNo,
                StringUtils.emptyString(),
                TradeNoGenerator.genTradeNo(),
                new PayBaseHandler() {
                    public void onSuccess(String tag, String msg, PayResponse response) {
                        closeRequested = true;
                        stopCounter();
                        queryPayStatusNow();
                    }

                    @Override
                    public void onSuccess(String tag, String msg, Object response) {
                        onSuccess(tag, msg, (PayResponse) response);
                    }

                    @Override
                    public void onFailure(String tag, String msg) {
                        closeRequested = true;
                        stopCounter();
                        queryPayStatusNow();
                    }

                    @Override
                    public void onFailure(String tag, String msg, Exception e) {
                        closeRequested = true;
                        stopCounter();
                        queryPayStatusNow();
                    }
                });
    }

    /**
     * Receives the result of the initial barcode request and decides between immediate completion
     * and starting to poll.
     */
    private final PayBaseHandler barcodeHandler = new PayBaseHandler() {
        public void onSuccess(final String tag, final String msg, final PayResponse response) {
            // Back navigation is re-enabled on every outcome, since startBarcodePay disabled it.
            canGoBack = true;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    extraTag = tag;
                    if (response == null) {
                        showMessageBox(R.string.pay_failed, true, true, 5);
                        return;
                    }
                    if (!response.isSuccess()) {
                        showMessageBox(response.getResultMsg(), true, true, 5);
                        return;
                    }
                    // The trade number from the response replaces the one generated locally, so
                    // later queries and the close use the value the server returned.
                    outFlowNo = response.getResultVal().getOutTradeNo();
                    // A payment already confirmed at this point skips polling entirely. Any other
                    // successful response starts the one-second poll.
                    if (response.getResultVal().isPaySuccess()) {
                        stopCounter();
                        qrcodeImage.setImageURI(Uri.parse("res://" + getPackageName() + "/2131231162"));
                        payCompleted = true;
                        submitOnlinePay();
                    } else {
                        startCounter();
                    }
                }
            });
        }

        @Override
        public void onSuccess(String tag, String msg, Object response) {
            onSuccess(tag, msg, (PayResponse) response);
        }

        @Override
        public void onFailure(String tag, String msg) {
            canGoBack = true;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    extraTag = tag;
                    showMessageBox(String.format(
                            "%s(%s)",
                            msg,
                            getString(R.string.pay_failed)
                    ), true, true, 5);
                }
            });
        }

        @Override
        public void onFailure(String tag, String msg, Exception e) {
            canGoBack = true;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    extraTag = tag;
                    showMessageBox(String.format(
                            "%s(%s)",
                            msg,
                            getString(R.string.pay_failed)
                    ), true, true, 5);
                }
            });
        }
    };

    /**
     * Handles both polled queries and the single query after a close. Each unpaid outcome clears
     * querying, so the next tick may query again, and shows the message.
     */
    private final PayBaseHandler queryHandler = new PayBaseHandler() {
        public void onSuccess(String tag, String msg, final PayResponse response) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (response == null) {
                        querying = false;
                        lastMessage = getString(R.string.pay_failed);
                        showPayMessage(lastMessage);
                        if (closeRequested) finish();
                        return;
                    }

                    if (!response.isSuccess()) {
                        querying = false;
                        lastMessage = response.getResultMsg();
                        showPayMessage(lastMessage);
                        if (closeRequested) finish();
                        return;
                    }
                    // A closed order is reported with the response's message and only ends the
                    // screen if a close was requested here.
                    if (response.getResultVal().isClosed()) {
                        querying = false;
                        lastMessage = response.getResultMsg();
                        showPayMessage(lastMessage);
                        if (closeRequested) finish();
                        return;
                    }
                    if (!response.getResultVal().isPaySuccess()) {
                        querying = false;
                        lastMessage = response.getResultMsg();
                        showPayMessage(lastMessage);
                        if (closeRequested) finish();
                        return;
                    }

                    // Only a paid, unclosed order reaches this point; it stops polling, swaps the
                    // image and submits the online payment.
                    stopCounter();
                    qrcodeImage.setImageURI(Uri.parse("res://" + getPackageName() + "/2131231162"));
                    payCompleted = true;
                    submitOnlinePay();
                }
            });
        }

        @Override
        public void onSuccess(String tag, String msg, Object response) {
            onSuccess(tag, msg, (PayResponse) response);
        }

        @Override
        public void onFailure(String tag, String msg) {
            // Unlike onSuccess, this path updates state directly instead of posting to the UI
            // thread; showPayMessage posts its own update.
            querying = false;
            lastMessage = msg;
            showPayMessage(lastMessage);
            if (closeRequested) finish();
        }

        @Override
        public void onFailure(String tag, String msg, Exception e) {
            querying = false;
            lastMessage = StringUtils.notNullString(msg, e.getMessage());
            showPayMessage(lastMessage);
            if (closeRequested) finish();
        }
    };

    //region #3 Control

    private void onPayFinishClick(View view) {
        payFinish();
    }

    /**
     * canGoBack stays false until barcodeHandler receives any result.
     */
    private void startBarcodePay() {
        canGoBack = false;
        // The trade number is generated before the request so that queries and the close can refer
        // to this payment.
        outFlowNo = TradeNoGenerator.genTradeNo();
        String ver = TradeNoGenerator.genTradeNo();
        // The subject combines the app name, the pay subject text and the store's dog number in
        // parentheses; the amount is the bill's remaining payable amount as a string.
        dataManager.startBarcode(
                this,
                payNo,
                bizText,
                false,
                application.getStoreInfo().getDogNo(),
                getString(com.umeng.umzid.R.string.app_name) + getString(R.string.pay_subject) + "(" + application.getStoreInfo().getDogNo() + ")",
                BillManager.getDefaultManager().getLeftShouldPayAmtString(),
                getString(R.string.pay_subject),
                StringUtils.emptyString(),
                outFlowNo,
                ver,
                "0",
                barcodeHandler
        );
    }

    /**
     * Also called from the finish button, which showErrorMessage reveals, so a failed submission
     * can be retried by hand.
     */
    public void payFinish() {
        payCompleted = true;
        submitOnlinePay();
    }
    //endregion

    //region #4 overrides

    @Override
    protected void showErrorMessage(String message) {
        // A blank message shows only the failure title; otherwise the message follows it in
        // parentheses.
        showMessageBox(StringUtils.isNullOrTrimEmpty(message)
                ? String.format(Locale.CHINA, "%s", getString(R.string.report_pay_finish_failed))
                : String.format(Locale.CHINA, "%s(%s)", getString(R.string.report_pay_finish_failed), message),
                true, true, 5);
        payFinishButton.setVisibility(View.VISIBLE);
    }

    @Override
    protected void showPayMessage(final String text) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (tipsView == null) return;
                tipsView.setText(text);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // After the user confirms, payCompleted is set first so that handleBackPress now defers to
        // the base class, and closePayment runs only if that returns true.
        if (requestCode == 11 && resultCode == RESULT_OK) {
            payCompleted = true;
            if (handleBackPress())
                closePayment();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Extras are read before super.onCreate, so values such as title, payNo and bizText are
        // set before the base class sets up and before startBarcodePay uses them.
        readIntentExtras();
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());

        payFinishButton = (Button) findViewById(R.id.btnPayFinish);
        tipsView = (TextView) findViewById(R.id.tvTips);
        counterView = (TextView) findViewById(R.id.tvCounter);
        qrcodeImage = (SimpleDraweeView) findViewById(R.id.imgQrcode);
        payAmountView = (TextView) findViewById(R.id.tvPayAmount);

        payFinishButton.setOnClickListener(this::onPayFinishClick);

        // The toolbar's navigation follows the same gate as back: while unpaid it only opens the
        // confirmation.
        initToolbar(title).setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (handleBackPress())
                    closePayment();
            }
        });

        payAmountView.setText(BillManager.getDefaultManager().getLeftShouldPayAmtString());
        // The counter stays blank until the first poll tick writes to it.
        counterView.setText(StringUtils.emptyString());
        startBarcodePay();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing pending ticks stops the one-second loop from querying after the screen is gone.
        stopCounter();
    }

    /**
     * Subclasses supply a layout that must contain every view id looked up in onCreate.
     */
    protected abstract int getLayoutId();
    //endregion
}
