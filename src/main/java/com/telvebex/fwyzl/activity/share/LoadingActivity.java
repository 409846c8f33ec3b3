/*
 * A modal loading dialog driven by LoadingEvent posts on the default EventBus while registered,
 * between onCreate and onDestroy. UpdateMsg replaces the text; DismissDelay hides the spinner,
 * optionally shows a final message and closes after a delay; Dismiss and any other action close at
 * once. A close that arrives while the activity is paused is only recorded in dismissPending and
 * is carried out in onResume. The result is RESULT_OK unless the dialog is cancelable and a cancel
 * was requested, in which case it is RESULT_CANCELED.
 */
package com.telvebex.fwyzl.activity.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.telvebex.fwyzl.enums.LoadingAction;
import com.telvebex.fwyzl.event.LoadingEvent;
import com.telvebex.fwyzl.saas.R;

import util.StringUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class LoadingActivity extends BaseDialogActivity {

    private String message;
    private ProgressBar progressBar;
    private TextView messageView;

    // 暂停期间收到的关闭请求，待恢复后再处理
    private boolean dismissPending;
    /**
     * Set in onPause and cleared in onResume; dismissIfReady only defers while it is true.
     */
    private boolean paused;

    // 可取消且用户已取消时，返回 RESULT_CANCELED
    private boolean cancelable;
    /**
     * Set on every cancel request, even when not cancelable; finishWithResult reads it only
     * together with cancelable.
     */
    private boolean cancelRequested;

    // 支持延迟一会，消失
    private long delayMillis;

    /**
     * The no-argument Handler binds to the calling thread's Looper, which is the main thread here
     * because events arrive with ThreadMode.MAIN.
     */
    private void dismissIfReady() {
        if (paused) {
            dismissPending = true;
        } else {
            // delayMillis is a long, so this test means 0 or negative finishes now and 1 ms or
            // more is posted.
            if (delayMillis < 0.001) {
                finishWithResult();
            } else {
                var mainHandler = new Handler();
                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        finishWithResult();
                    }
                }, delayMillis);
            }
        }
    }


    private void finishWithResult() {

        if (cancelable && cancelRequested) {
            setResult(Activity.RESULT_CANCELED, new Intent());
        } else {
            setResult(Activity.RESULT_OK, new Intent());
        }

        finish();
    }

    private void readIntentExtras() {
        var bundle = getIntent();

        this.message = bundle.getStringExtra("message");
        // A missing "cancelable" extra makes the dialog cancelable.
        this.cancelable = bundle.getBooleanExtra("cancelable", true);
    }

    // 打开本Activity
    public static void actionStartForResult(final Context context, final String message, boolean cancelable, int requestCode) {
        // The context must be an Activity because of the cast below; requestCode identifies this
        // dialog's result to the caller.
        var intent = new Intent(context, LoadingActivity.class);

        intent.putExtra("message", message);
        intent.putExtra("cancelable", cancelable);

        ((Activity) context).startActivityForResult(intent, requestCode);
    }

    /**
     * Returning false keeps the dialog open, but the request is still recorded in cancelRequested.
     */
    @Override
    protected boolean onCancelRequested() {
        this.cancelRequested = true;

        // 返回是否允许取消
        return this.cancelable;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loading);

        // Registered here and unregistered in onDestroy, so events posted before creation or after
        // destruction never reach this dialog.
        EventBus.getDefault().register(this);

        readIntentExtras();

        messageView = (TextView) findViewById(R.id.tvMessage);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        // A null or blank message falls back to the default loading text.
        if (StringUtils.isNullOrTrimEmpty(this.message)) {
            messageView.setText(getString(R.string.default_loading));
        } else {
            messageView.setText(this.message);
        }
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(LoadingEvent event) {
        if (event.getAction() == LoadingAction.Dismiss) {
            // Dismiss ignores any earlier delay by resetting it to 0, so a deferred close also
            // happens at once on resume.
            this.dismissPending = true;
            this.delayMillis = 0;
            dismissIfReady();
            return;
        }

        if (event.getAction() == LoadingAction.DismissDelay) {
            // For example, a delay of 1500 with message "Saved" hides the spinner, shows "Saved"
            // for 1.5 s, then finishes; a blank message keeps the current text.
            progressBar.setVisibility(View.GONE);
            if (!StringUtils.isNullOrTrimEmpty(event.getMessage())) {
                messageView.setText(event.getMessage());
            }

            this.dismissPending = true;
            this.delayMillis = event.getDelay();
            dismissIfReady();
            return;
        }

        if (event.getAction() == LoadingAction.UpdateMsg) {
            // Unlike DismissDelay, this sets the text even when the message is null or blank.
            messageView.setText(event.getMessage());
            return;
        }

        //  都不是，就是立刻关闭它
        this.dismissPending = true;
        this.delayMillis = 0;
        dismissIfReady();
    }

    @Override
    protected void onPause() {
        super.onPause();
        this.paused = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        this.paused = false;
        // A deferred delayed close starts its full delay again from resume, not from when the
        // event arrived.
        if (this.dismissPending) {
            if (delayMillis < 0.001) {
                finishWithResult();
            } else {
                var mainHandler = new Handler();
                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        finishWithResult();
                    }
                }, delayMillis);
            }
        }
    }
}
