/*
 * Base screen for manual amount entry: it binds the keypad, payment buttons and labels, and sends
 * every digit, dot, back and clear press through a keyboardLocked check into a KeyboardInput
 * handler. While locked, those presses shake the remark label instead of editing the amount; the
 * lock button toggles the flag and its icon. The helpers for badge, mode label and tip text wrap
 * their view changes in runOnUiThread, so subclasses can call them from other threads. bindUI must
 * run after the layout is set and before any key is pressed, because the view fields and click
 * handlers are unset until then.
 */
package com.telvebex.fwyzl.activity.pay;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.telvebex.fwyzl.activity.share.BaseNfcActivity;
import com.telvebex.fwyzl.saas.R;

import java.util.Random;

import i2.KeyboardInput;
import util.NumberFormatUtil;
import util.StringUtils;

public class PayManualBaseActivity extends BaseNfcActivity {
    Button wxButton;
    Button aliButton;
    Button cashButton;
    Button icCardButton;
    Button saasCardButton;
    Button citiaoCardButton;
    Button mbLoginButton;
    TextView resultText;
    TextView resultRemarkText;
    TextView tipText;
    TextView foodText;
    TextView badgeText;
    TextView modeText;
    ImageButton lockButton;
    Button actionButton;
    Button fjzButton; // the negative-mode (非记账) key PayManualActivity.negativeChanged colours
    /**
     * Must be non-null whenever an unlocked key is pressed, since every key path calls it
     * directly.
     */
    protected KeyboardInput keyboardHandler;
    protected boolean keyboardLocked;
    /**
     * At most one amount animation runs at a time; a new call to animateAmount cancels the running
     * one.
     */
    private ValueAnimator amountAnimator;

    private void onClearClick(View v) {
        clearKeyboardAndFinishOrder();
    }

    private void onLockClick(View v) {
        lockKeyboard();
    }

    private void onTwoClick(View v) {
        clickTwo();
    }

    private void onThreeClick(View v) {
        clickThree();
    }

    private void onFourClick(View v) {
        clickFour();
    }

    private void onFiveClick(View v) {
        clickFive();
    }

    private void onSixClick(View v) {
        clickSix();
    }

    private void onSevenClick(View v) {
        clickSeven();
    }

    private void onEightClick(View v) {
        clickEight();
    }

    private void onNineClick(View v) {
        clickNine();
    }

    private void shakeResultRemark() {
        shakeView(resultRemarkText);
    }

    /**
     * Counts the label from oldContent to newContent as integers, then sets the exact newContent
     * text when the animation ends. Any parse or animation exception jumps straight to newContent.
     */
    private void animateAmount(TextView amountText, String oldContent,
                               String newContent, int durationMs) {
        // A running animation is stopped and the label jumps to the new target before any new
        // animation starts.
        if (amountAnimator != null && amountAnimator.isRunning()) {
            cancelAmountAnimation();
            amountText.setText(newContent);
        }

        try {
            // Equal contents are shown at once without animation; non-numeric contents start no
            // animation and leave the text as it is.
            if (newContent.equals(oldContent)) {
                amountText.setText(newContent);
                return;
            }

            if (!NumberFormatUtil.isNumeric(oldContent)
                    || !NumberFormatUtil.isNumeric(newContent)) {
                return;
            }

            int startValue = 0;
            int endValue = 0;

            if (NumberFormatUtil.isInteger(oldContent)
                    && NumberFormatUtil.isInteger(newContent)) {
                startValue = Integer.parseInt(oldContent);
                endValue = Integer.parseInt(newContent);
                amountAnimator = ValueAnimator.ofInt(startValue, endValue);
            } else {
                // Decimal values are truncated to integers for the count. For example, going from
                // "0" to "12.75" counts 0 through 12, and the end listener then shows "12.75".
                startValue = (int) Float.parseFloat(oldContent);
                endValue = (int) Float.parseFloat(newContent);
                amountAnimator = ValueAnimator.ofInt(startValue, endValue);
            }

            amountAnimator.setInterpolator(new LinearInterpolator());
            amountAnimator.setDuration(durationMs);
            amountAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    Object animValue = animation.getAnimatedValue();
                    amountText.setText(String.valueOf(animValue));
                }
            });

            // Restores the exact target string, including any decimals that were dropped during
            // counting.
            amountAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    amountText.setText(newContent);
                }
            });
            amountAnimator.start();
        } catch (Exception exception) {
            amountText.setText(newContent);
        }
    }

    private void cancelAmountAnimation() {
        if (amountAnimator != null) {
            // The listeners are removed before cancel, because cancel fires onAnimationEnd and
            // would otherwise write this run's target over newer text.
            amountAnimator.removeAllUpdateListeners();
            amountAnimator.removeAllListeners();
            amountAnimator.cancel();
            amountAnimator = null;
        }
    }

    /**
     * Launches PayManualActivity, not this base class. The context must be an Activity.
     */
    public static void actionStartForResult(Context context, int requestCode) {
        Intent intent = new Intent(context, PayManualActivity.class);

        Activity activity = (Activity) context;
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Moves the view horizontally between a random offset of -9..0 px and 0..9 px, reversing
     * direction each pass. With 100 ms per pass and 6 repeats, that makes 7 passes, about 700 ms
     * in total.
     */
    private void shakeView(TextView uiControl) {
        Random random = new Random();
        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(
                uiControl, "translationX",
                -random.nextInt(10), random.nextInt(10));
        objectAnimator.setDuration(100);
        objectAnimator.setRepeatCount(6);
        objectAnimator.setRepeatMode(ValueAnimator.REVERSE);
        objectAnimator.start();
    }

    /**
     * Single gate for the digit and dot keys: when locked, the press shakes the remark label; when
     * unlocked, the tip is cleared before the key goes to the handler.
     */
    private void handleKeyInput(String inputKey) {
        if (keyboardLocked) {
            shakeResultRemark();
        } else {
            clearTip();
            keyboardHandler.onNumberOrDotClick(inputKey);
        }
    }

    private void onZeroClick(View v) {
        clickZero();
    }

    private void onOneClick(View v) {
        clickOne();
    }

    private void onDotClick(View v) {
        clickDot();
    }

    private void onBackClick(View v) {
        clickBack();
    }

    /**
     * Changes the label only while the keyboard is locked, animating from "0" over 200 ms. When
     * the keyboard is unlocked, this call leaves the label alone.
     */
    protected void updateAmountDisplay(String newAmount) {
        if (keyboardLocked) {
            String fromAmount = "0";
            animateAmount(resultText, fromAmount, newAmount, 200);
        }
    }

    protected void showBadgeRes(int msgId) {
        String msg = getString(msgId);
        showBadge(msg);
    }

    /**
     * The badge is made visible with the given text; VISIBLE here is paired with INVISIBLE in
     * hideBadge.
     */
    protected void showBadge(String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                badgeText.setText(message);
                badgeText.setVisibility(View.VISIBLE);
            }
        });
    }

    protected void updateModeLabelRes(boolean enabled, int msgId) {
        String message = getString(msgId);
        updateModeLabel(enabled, message);
    }

    /**
     * When enabled, the label is shown and the login button reads logout2. When disabled, the
     * label is set to GONE, so it takes no space, and the button reads fun_mb_login.
     */
    protected void updateModeLabel(boolean enabled, String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (enabled) {
                    modeText.setText(message);
                    modeText.setVisibility(View.VISIBLE);
                    mbLoginButton.setText(
                            getString(R.string.logout2));
                } else {
                    modeText.setText(message);
                    modeText.setVisibility(View.GONE);
                    mbLoginButton.setText(
                            getString(R.string.fun_mb_login));
                }
            }
        });
    }

    protected void showTip(String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                tipText.setText(message);
            }
        });
    }

    /**
     * The lock button must be bound before lockKeyboard can run, since that method changes its
     * icon.
     */
    public void bindUI() {
        wxButton = findViewById(R.id.btnWx);
        aliButton = findViewById(R.id.btnAli);
        cashButton = findViewById(R.id.btnCash);
        icCardButton = findViewById(R.id.btnICCard);
        saasCardButton = findViewById(R.id.btnSaaSCard);
        citiaoCardButton = findViewById(R.id.btnCitiaoCard);
        mbLoginButton = findViewById(R.id.btnMbLogin);
        resultText = findViewById(R.id.tvResult);
        resultRemarkText = findViewById(R.id.tvResultRemark);
        tipText = findViewById(R.id.tvTip);
        foodText = findViewById(R.id.tvFood);
        badgeText = findViewById(R.id.tvBadge);
        modeText = findViewById(R.id.tvMode);
        icCardButton = findViewById(R.id.btnICCard);
        lockButton = findViewById(R.id.btnLock);

        findViewById(R.id.btnZero).setOnClickListener(
                v->onZeroClick(v)
        );

        findViewById(R.id.btnOne).setOnClickListener(
                v-> onOneClick(v)
        );

        findViewById(R.id.btnTwo).setOnClickListener(
                v-> onTwoClick(v)
        );

        findViewById(R.id.btnThree).setOnClickListener(
                v-> onThreeClick(v)
        );

        findViewById(R.id.btnFour).setOnClickListener(
                v-> onFourClick(v)
        );

        findViewById(R.id.btnFive).setOnClickListener(
                v-> onFiveClick(v)
        );

        findViewById(R.id.btnSix).setOnClickListener(
                v-> onSixClick(v)
        );

        findViewById(R.id.btnSeven).setOnClickListener(
                v-> onSevenClick(v)
        );

        findViewById(R.id.btnEight).setOnClickListener(
                v-> onEightClick(v)
        );

        findViewById(R.id.btnNine).setOnClickListener(
                v-> onNineClick(v)
        );

        findViewById(R.id.btnDot).setOnClickListener(
                v-> onDotClick(v)
        );

        findViewById(R.id.btnBack).setOnClickListener(
                v-> onBackClick(v)
        );

        findViewById(R.id.btnClear).setOnClickListener(
                v-> onClearClick(v)
        );

        lockButton.setOnClickListener(
                v-> onLockClick(v)
        );
    }

    public void btnNegative() {

    }

    /**
     * Unlike clearKeyboardAndFinishOrder, this returns silently when locked and does not touch the
     * order list.
     */
    public void clearKeyboard() {
        if (keyboardLocked) {
            return;
        }
        keyboardHandler.onClearAllClick();
    }

    /**
     * Besides clearing the typed amount, this ends the current order list through the
     * application's order manager. The order list is finished before the keypad is cleared.
     */
    public void clearKeyboardAndFinishOrder() {
        if (keyboardLocked) {
            shakeResultRemark();
            return;
        }
        clearTip();
        application.getOrderManager().finishOrderList();
        keyboardHandler.onClearAllClick();
    }

    public void clickBack() {
        if (keyboardLocked) {
            shakeResultRemark();
        } else {
            clearTip();
            keyboardHandler.onBackspacingClick();
        }
    }

    public void clickDot() {
        handleKeyInput(".");
    }

    public void clickEight() {
        handleKeyInput("8");
    }

    public void clickFive() {
        handleKeyInput("5");
    }

    public void clickFour() {
        handleKeyInput("4");
    }

    public void clickNine() {
        handleKeyInput("9");
    }

    public void clickOne() {
        handleKeyInput("1");
    }

    public void clickSeven() {
        handleKeyInput("7");
    }

    public void clickSix() {
        handleKeyInput("6");
    }

    public void clickThree() {
        handleKeyInput("3");
    }

    public void clickTwo() {
        handleKeyInput("2");
    }

    public void clickZero() {
        handleKeyInput("0");
    }

    /**
     * Each press flips the lock. Locking shows the locked icon and remark text; unlocking shows
     * the unlocked icon and empties the remark.
     */
    public void lockKeyboard() {
        keyboardLocked = !keyboardLocked;
        if (keyboardLocked) {
            lockButton.setImageResource(R.drawable.locked);
            resultRemarkText.setText(R.string.locked);
        } else {
            lockButton.setImageResource(R.drawable.unlocked);
            resultRemarkText.setText(StringUtils.emptyString());
        }
    }

    /**
     * INVISIBLE keeps the badge's space in the layout, unlike GONE.
     */
    protected void hideBadge() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                badgeText.setVisibility(View.INVISIBLE);
                badgeText.setText(StringUtils.emptyString());
            }
        });
    }

    /**
     * new Handler() binds to the calling thread's Looper and throws if that thread has none, so
     * this must be called from a looper thread. The posted work still hops to the UI thread before
     * touching the badge.
     */
    protected void hideBadgeDelayed(long delayMillis) {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        badgeText.setVisibility(View.INVISIBLE);
                        badgeText.setText(StringUtils.emptyString());
                    }
                });
            }
        }, delayMillis);
    }

    /**
     * Every unlocked key press calls this before editing the amount, so a tip never outlives the
     * next edit.
     */
    protected void clearTip() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                tipText.setText(StringUtils.emptyString());
            }
        });
    }
}
