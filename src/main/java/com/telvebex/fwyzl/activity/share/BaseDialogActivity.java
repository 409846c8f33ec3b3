package com.telvebex.fwyzl.activity.share;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

/**
 * Base of the screens shown as dialogs. Back and a tap outside close the dialog (RESULT_CANCELED)
 * only while every close hook below allows it.
 */
public class BaseDialogActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Outside taps are judged in onTouchEvent, against the hooks.
        setFinishOnTouchOutside(false);
    }

    // Close hooks: each subclass answers under its own name; all must allow.

    protected boolean isCancelable() {
        return true;
    }

    protected boolean canClose() {
        return true;
    }

    protected boolean isCloseable() {
        return true;
    }

    protected boolean isDismissible() {
        return true;
    }

    protected boolean isPayFinished() {
        return true;
    }

    /** Called last, only when the others allow; it may record that the user asked to cancel. */
    protected boolean onCancelRequested() {
        return true;
    }

    /** Back key only: false when the subclass used the key itself. */
    protected boolean handleBackPressed() {
        return true;
    }

    private boolean canDismiss() {
        return isCancelable() && canClose() && isCloseable() && isDismissible() && isPayFinished()
                && onCancelRequested();
    }

    @Override
    protected boolean isBackAllowed() {
        return handleBackPressed() && canDismiss();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && isOutsideWindow(event) && canDismiss()) {
            setResult(RESULT_CANCELED);
            finish();
            return true;
        }
        return super.onTouchEvent(event);
    }

    private boolean isOutsideWindow(MotionEvent event) {
        View decorView = getWindow().getDecorView();
        int slop = ViewConfiguration.get(this).getScaledWindowTouchSlop();
        int x = (int) event.getX();
        int y = (int) event.getY();
        return x < -slop || y < -slop || x > decorView.getWidth() + slop || y > decorView.getHeight() + slop;
    }

    /**
     * Sizes the dialog's root view to a share of the screen; a ratio of 0 or less leaves that side
     * wrapping its content. applyToWindow: the window takes that size plus the insets its
     * background puts around the content.
     */
    protected void setDialogSize(ViewGroup container, float widthRatio, float heightRatio, boolean applyToWindow) {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int width = widthRatio > 0 ? (int) (metrics.widthPixels * widthRatio) : ViewGroup.LayoutParams.WRAP_CONTENT;
        int height = heightRatio > 0 ? (int) (metrics.heightPixels * heightRatio) : ViewGroup.LayoutParams.WRAP_CONTENT;
        ViewGroup.LayoutParams params = container.getLayoutParams();
        if (params == null) {
            params = new ViewGroup.LayoutParams(width, height);
        } else {
            params.width = width;
            params.height = height;
        }
        container.setLayoutParams(params);
        if (applyToWindow) {
            View decorView = getWindow().getDecorView();
            int windowWidth = widthRatio > 0 ? width + decorView.getPaddingLeft() + decorView.getPaddingRight() : width;
            int windowHeight = heightRatio > 0 ? height + decorView.getPaddingTop() + decorView.getPaddingBottom() : height;
            getWindow().setLayout(windowWidth, windowHeight);
        }
    }

    protected void setDialogSize(ViewGroup container, float widthRatio, float heightRatio) {
        setDialogSize(container, widthRatio, heightRatio, false);
    }
}
