/*
 * Shows a two-button confirmation dialog whose texts come from launch extras. The right button
 * returns RESULT_OK and the left returns RESULT_CANCELED, each with the caller's extInfo echoed
 * back. Callers launch it through the actionStart overloads, which all end in the nine-argument
 * form, and read the echoed value with getExtInfo. When autoConfirm is set, a Handler-driven
 * countdown rewrites the right button's label each second and confirms on its own once it runs
 * out. A button press or onPause removes the pending tick, and onResume starts it again from the
 * remaining count.
 */
package com.telvebex.fwyzl.activity.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.telvebex.fwyzl.saas.R;

import java.util.Locale;

import util.StringUtils;

public class ConfirmBoxActivity extends BaseDialogActivity {

    private String message;
    private String leftBtnTitle;
    private String rightBtnTitle;
    private String title;

    private Button leftButton, rightButton;

    /**
     * Carried from the launch intent into whichever result is set; the dialog itself never changes
     * it.
     */
    private String extInfo;
    private boolean autoConfirm;       // 是否自动确认
    private int autoConfirmDuration;  // 倒计时持续时间

    private final int countdownInterval = 1000; // 每秒更新一次
    /**
     * Schedules the countdown ticks; this one instance both posts and removes countdownRunnable.
     */
    private final Handler handler = new Handler();

    /**
     * Always false: this box is not cancelable, so it is meant to end through its buttons or the
     * countdown.
     */
    @Override
    protected boolean isCancelable() {
        return false;
    }

    /**
     * Runs after setContentView and before the views are filled, because onCreate and the
     * countdown read these fields. Missing extras leave the strings null, autoConfirm false and
     * the duration at 3.
     */
    private void readIntentExtras() {
        final Intent intent = getIntent();
        message = intent.getStringExtra("message");
        leftBtnTitle = intent.getStringExtra("leftBtnTitle");
        rightBtnTitle = intent.getStringExtra("rightBtnTitle");
        title = intent.getStringExtra("title");
        extInfo = intent.getStringExtra("extInfo");
        autoConfirm = intent.getBooleanExtra("autoConfirm", false);
        autoConfirmDuration = intent.getIntExtra("autoConfirmDuration", 3);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.activity_confirm_box);
        this.readIntentExtras();

        final TextView messageView = (TextView) this.findViewById(R.id.tvMessage);
        leftButton = (Button) this.findViewById(R.id.btnLeft);
        rightButton = (Button) this.findViewById(R.id.btnRight);

        final TextView titleView = (TextView) this.findViewById(R.id.tvTitle);
        // Falls back to the R.string.message text when no usable title was passed; the overloads
        // without a title pass StringUtils.emptyString().
        titleView.setText(StringUtils.notNullString(title, getString(R.string.message)));

        messageView.setText(message);
        // A blank or missing button title keeps whatever label the layout defines.
        if (!StringUtils.isNullOrTrimEmpty(leftBtnTitle)) {
            leftButton.setText(leftBtnTitle);
        }
        if (!StringUtils.isNullOrTrimEmpty(rightBtnTitle)) {
            rightButton.setText(rightBtnTitle);
        }
        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Stop the countdown first so that an already queued tick cannot run
                // confirmAndFinish after the user has chosen.
                stopCountdown();
                cancelAndFinish();
            }
        });
        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                stopCountdown();
                confirmAndFinish();
            }
        });

        hideKeyboard();

        // Schedules a tick only when autoConfirm is true; onResume follows onCreate and calls this
        // again, and the removeCallbacks inside keeps a single tick pending.
        startCountdown();
    }

    private void cancelAndFinish() {
        setCancelResult();
        finish();
    }

    private void confirmAndFinish() {
        setConfirmResult();
        finish();
    }

    /**
     * The result intent carries extInfo whichever button ended the dialog.
     */
    private void setCancelResult() {
        final Intent data = new Intent();
        data.putExtra("extInfo", StringUtils.notNullString(extInfo));
        this.setResult(RESULT_CANCELED, data);
    }

    private void setConfirmResult() {
        final Intent data = new Intent();
        data.putExtra("extInfo", StringUtils.notNullString(extInfo));
        this.setResult(RESULT_OK, data);
    }

    /**
     * Reads the extInfo echoed by either result; pass it the data intent that onActivityResult
     * receives.
     */
    public static String getExtInfo(Intent data) {
        return data.getStringExtra("extInfo");
    }

    /**
     * Shortest form: message only, with empty title, button titles and extInfo and no
     * auto-confirm, so the layout labels and the R.string.message title apply.
     */
    public static void actionStart(Context packageContext, String message, int requestCode) {
        actionStart(packageContext, StringUtils.emptyString(), message, StringUtils.emptyString(), StringUtils.emptyString(), StringUtils.emptyString(), false, 0, requestCode);
    }

    public static void actionStart(Context packageContext, String message,
                                   String extInfo, int requestCode) {
        actionStart(packageContext, StringUtils.emptyString(), message, StringUtils.emptyString(),
                StringUtils.emptyString(), extInfo, false, 0, requestCode);
    }

    public static void actionStart(Context packageContext, String message,
                                   String leftBtnTitle, String rightBtnTitle, int requestCode) {
        actionStart(packageContext, StringUtils.emptyString(), message,
                leftBtnTitle, rightBtnTitle, StringUtils.emptyString(),
                false, 0, requestCode);
    }

    public static void actionStart(Context packageContext, String title, String message, String leftBtnTitle,
                                   String rightBtnTitle, int requestCode) {
        actionStart(packageContext, title, message, leftBtnTitle, rightBtnTitle,
                StringUtils.emptyString(), false, 0, requestCode);
    }

    public static void actionStart(Context packageContext, String title, String message,
                                   String leftBtnTitle, String rightBtnTitle, String extInfo, int requestCode) {
        actionStart(packageContext, title, message,
                leftBtnTitle, rightBtnTitle, extInfo,
                false, 0, requestCode);
    }

    /**
     * Every other overload ends here. packageContext must be an Activity, because it is cast to
     * start the dialog for a result under requestCode. autoConfirmDuration counts the labelled
     * seconds before auto-confirm and is read only when autoConfirm is true.
     */
    public static void actionStart(Context packageContext, String title, String message,
                                   String leftBtnTitle, String rightBtnTitle, String extInfo, boolean autoConfirm, int autoConfirmDuration, int requestCode) {
        final Intent intent = new Intent(packageContext, ConfirmBoxActivity.class);
        intent.putExtra("message", message);
        intent.putExtra("leftBtnTitle", leftBtnTitle);
        intent.putExtra("rightBtnTitle", rightBtnTitle);
        intent.putExtra("title", title);
        intent.putExtra("extInfo", StringUtils.notNullString(extInfo));
        intent.putExtra("autoConfirm", autoConfirm);
        intent.putExtra("autoConfirmDuration", autoConfirmDuration);
        ((Activity) packageContext).startActivityForResult(intent, requestCode);
    }


    private void startCountdown() {
        if (autoConfirm) {
            // avoid a second pending countdown when called from both onCreate and onResume
            handler.removeCallbacks(countdownRunnable);
            handler.postDelayed(countdownRunnable, countdownInterval);
        }
    }

    /**
     * Removes any pending tick; the buttons and onPause call it, and with nothing pending it has
     * no effect.
     */
    protected void stopCountdown() {
        if (countdownRunnable != null && handler != null) {
            handler.removeCallbacks(countdownRunnable);
        }
    }

    /**
     * Handles one tick per run: while seconds remain it queues the next tick and shows the count
     * on the right button; once the count has reached zero it confirms.
     */
    Runnable countdownRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                // With the default 3, ticks at 1 s, 2 s and 3 s show "(3s)", "(2s)" and "(1s)"
                // after the title. The tick at 4 s finds 0 and confirms, about four seconds after
                // the countdown started.
                if (autoConfirmDuration <= 0) {
                    handler.removeCallbacks(countdownRunnable);
                    confirmAndFinish();
                } else {
                    // The next tick is queued before the label update, so it stays scheduled even
                    // if formatting throws and the catch runs.
                    handler.postDelayed(this, countdownInterval);
                    // The postfix decrement shows the current value and then lowers it: a title
                    // "OK" with 3 left shows "OK(3s)" and leaves 2.
                    rightButton.setText(String.format(Locale.getDefault(), "%s(%ds)", rightBtnTitle, autoConfirmDuration--));
                }
            } catch (Exception e) {
                // On any exception the right button loses the countdown suffix and shows its plain
                // title.
                rightButton.setText(rightBtnTitle);
            }
        }
    };


    /**
     * Resumes counting from the remaining value, because autoConfirmDuration is not reset after a
     * pause.
     */
    @Override
    protected void onResume() {
        super.onResume();
        startCountdown();
    }

    /**
     * Removes the pending tick so the countdown does not advance while the dialog is paused.
     */
    @Override
    protected void onPause() {
        super.onPause();
        stopCountdown();
    }
}
