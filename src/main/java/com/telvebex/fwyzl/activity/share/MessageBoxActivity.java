/*
 * Shows a single-button message dialog that ends with RESULT_OK and the caller's extInfo. It ends
 * when the button is pressed or, with autoDismiss set, when a once-a-second countdown on the
 * button runs out. Launch extras set the text, the cancelable flag, the countdown and an optional
 * button label, and getExtInfo reads the echoed extInfo back from the result. The countdown is
 * started in onCreate and onResume and removed in onPause and on button press; its remaining count
 * carries across a pause.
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

public class MessageBoxActivity extends BaseDialogActivity {

    private String message;
    private boolean cancelable;  // 是否可随意取消
    private boolean autoDismiss; // 是否自动消失
    private int autoDismissDuration; // 倒计时持续时间

    private String extInfo;
    private String confirmText;

    private final int countdownInterval = 1000; // 每秒更新一次
    private final Handler handler = new Handler();

    private TextView tvMessage;
    private Button btnConfirm;

    /**
     * Reports the cancelable flag from the launch extras. When the flag is true, the call also
     * removes a pending countdown tick.
     */
    @Override
    protected boolean isCancelable() {
        if (cancelable) {
            stopCountdown();
        }
        return cancelable;
    }

    /**
     * When the extras are absent, cancelable defaults to true and autoDismissDuration to 3. The
     * shorter launcher sets neither extInfo nor confirmText, so both stay null.
     */
    private void readIntentExtras() {
        final Intent intent = this.getIntent();
        message = intent.getStringExtra("message");
        cancelable = intent.getBooleanExtra("cancelable", true);
        autoDismiss = intent.getBooleanExtra("autoDismiss", false);
        autoDismissDuration = intent.getIntExtra("autoDismissDuration", 3);

        extInfo = intent.getStringExtra("extInfo");
        confirmText = intent.getStringExtra("confirmText");
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.activity_message_box);
        this.readIntentExtras();

        tvMessage = (TextView) this.findViewById(R.id.tvMessage);
        btnConfirm = (Button) this.findViewById(R.id.btnConfirm);

        tvMessage.setText(message);
        // With no confirmText the button keeps the layout's label.
        if (confirmText != null && !confirmText.isEmpty()) {
            btnConfirm.setText(confirmText);
        }
        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                stopCountdown();
                confirmAndFinish();
            }
        });

        hideKeyboard();

        // Schedules the first tick only when autoDismiss is true.
        startCountdown();
    }

    /**
     * Launcher without extInfo or confirmText; packageContext must be an Activity, because it is
     * cast to start this box for a result.
     */
    public static void actionStartForResult(final Context packageContext, final String message,
                                            final boolean cancelable, final boolean autoDismiss, final int autoDismissDuration, final int requestCode) {
        final Intent intent = new Intent(packageContext, MessageBoxActivity.class);
        intent.putExtra("message", message);
        intent.putExtra("cancelable", cancelable);
        intent.putExtra("autoDismiss", autoDismiss);
        intent.putExtra("autoDismissDuration", autoDismissDuration);
        ((Activity) packageContext).startActivityForResult(intent, requestCode);
    }

    /**
     * Like the shorter launcher, plus extInfo, which is echoed in the result, and confirmText, the
     * button label. Note that requestCode comes before these two.
     */
    public static void actionStartForResult(final Context packageContext, final String message,
                                            final boolean cancelable, final boolean autoDismiss, final int autoDismissDuration, final int requestCode,
                                            final String extInfo, final String confirmText) {
        final Intent intent = new Intent(packageContext, MessageBoxActivity.class);
        intent.putExtra("message", message);
        intent.putExtra("cancelable", cancelable);
        intent.putExtra("autoDismiss", autoDismiss);
        intent.putExtra("autoDismissDuration", autoDismissDuration);
        intent.putExtra("extInfo", extInfo);
        intent.putExtra("confirmText", confirmText);
        ((Activity) packageContext).startActivityForResult(intent, requestCode);
    }

    /**
     * Sets RESULT_OK with extInfo; this class sets no other result code.
     */
    private void setConfirmResult() {
        final Intent data = new Intent();
        data.putExtra("extInfo", StringUtils.notNullString(extInfo));
        this.setResult(RESULT_OK, data);
    }

    private void confirmAndFinish() {
        setConfirmResult();
        finish();
    }

    public static String getExtInfo(Intent data) {
        return data.getStringExtra("extInfo");
    }

    private void startCountdown() {
        if (autoDismiss) {
            // avoid a second pending countdown when called from both onCreate and onResume
            handler.removeCallbacks(countdownRunnable);
            handler.postDelayed(countdownRunnable, countdownInterval);
        }
    }

    protected void stopCountdown() {
        if (countdownRunnable != null && handler != null) {
            handler.removeCallbacks(countdownRunnable);
        }
    }

    /**
     * Counts like the confirm box: the default 3 shows "(3s)", "(2s)" and "(1s)" at 1, 2 and 3
     * seconds, then the tick at 4 seconds confirms and finishes.
     */
    Runnable countdownRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                if (autoDismissDuration <= 0) {
                    handler.removeCallbacks(countdownRunnable);
                    confirmAndFinish();
                } else {
                    handler.postDelayed(this, countdownInterval);
                    // The label prefix is the confirm string resource, not confirmText, so a
                    // custom label is replaced once counting begins.
                    btnConfirm.setText(String.format(Locale.getDefault(), "%s(%ds)", getString(com.sunmi.paylib.R.string.confirm), autoDismissDuration--));
                }
            } catch (Exception e) {
                // If formatting fails, the button shows the plain confirm string; the next tick
                // was already queued above.
                btnConfirm.setText(getString(com.sunmi.paylib.R.string.confirm));
            }
        }
    };


    @Override
    protected void onResume() {
        super.onResume();
        // Resumes from the remaining count, because autoDismissDuration is not reset.
        startCountdown();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Removes the pending tick so the box does not auto-dismiss while paused.
        stopCountdown();
    }

}
