/*
 * Collects the cash received against the order's unpaid amount on an on-screen keypad and returns
 * it. Each key appends text through appendInput, which turns a leading zero or point into "0.",
 * allows one decimal point and two decimals, and rejects values outside plus or minus 1e8. Every
 * change to the received text goes through setInputText, which recomputes the change against
 * shouldPayAmount. Confirming an in-range amount puts the received, change and due amounts into
 * the result Intent, under the keys the static getters read.
 */
package com.telvebex.fwyzl.activity.pay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.telvebex.fwyzl.saas.R;

import order.PayFlowManager;

import com.telvebex.fwyzl.activity.share.BaseDialogActivity;

import java.util.Locale;

import util.NumberFormatUtil;
import util.StringUtils;

public class PopPayCashActivity extends BaseDialogActivity {

    /**
     * Bounds of plus and minus 1e8 set in the constructor. The parse fallbacks used elsewhere lie
     * below minAmount, so text that fails to parse always counts as out of range.
     */
    private final double maxAmount;
    private final double minAmount;

    /**
     * Captured once in onCreate, so the change calculation never sees later changes to the order.
     */
    private double shouldPayAmount;

    /**
     * Formatted change text, or null when the cash is short; buildResult passes it on unchanged.
     */
    private String changeAmount;

    private TextView receivedView;
    private TextView totalAmountView;
    private TextView changeView;
    private Button closeButton;

    public PopPayCashActivity() {
        this.maxAmount = 1.0E8D;
        this.minAmount = -1.0E8D;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pop_pay_cash);
        readIntent();
        bindViews();
        ((TextView) findViewById(R.id.tvTitle)).setText(
                String.format(Locale.getDefault(), "%s: %s",
                        getString(R.string.daizhifu),
                        PayFlowManager.getDefaultManager().getNotPaidAmountString()));
        this.closeButton = ((Button) findViewById(R.id.btnClose));
        this.closeButton.setOnClickListener(v -> onCloseClicked(v));
        this.totalAmountView = ((TextView) findViewById(R.id.tvTotalAmount));
        this.changeView = ((TextView) findViewById(R.id.tvChange));

        this.shouldPayAmount = PayFlowManager.getDefaultManager().getNotPaidAmount();
        this.totalAmountView.setText(PayFlowManager.getDefaultManager().getNotPaidAmountString());
        setDialogSize(((ViewGroup) findViewById(R.id.containerParent)), 0.9f, 0.8f, true);
    }

    private void onCloseClicked(View v) {
        finish();
    }

    private void readIntent() {
        Intent i = getIntent();
    }

    private void bindViews() {
        this.receivedView = ((TextView) findViewById(R.id.tvReceived));
        // The tag of each digit button holds the text it appends, while the dot key appends a
        // literal ".".
        View view = (Button) findViewById(R.id.btnSeven);
        view.setOnClickListener(v -> onSevenClicked(v));
        view = (Button) findViewById(R.id.btnFour);
        view.setOnClickListener(v -> onFourClicked(v));
        view = (Button) findViewById(R.id.btnOne);
        view.setOnClickListener(v -> onOneClicked(v));
        view = (Button) findViewById(R.id.btnZero);
        view.setOnClickListener(v -> onZeroClicked(v));
        view = (Button) findViewById(R.id.btnEight);
        view.setOnClickListener(v -> onEightClicked(v));
        view = (Button) findViewById(R.id.btnFive);
        view.setOnClickListener(v -> onFiveClicked(v));
        view = (Button) findViewById(R.id.btnTwo);
        view.setOnClickListener(v -> onTwoClicked(v));
        view = (Button) findViewById(R.id.btnDot);
        view.setOnClickListener(v -> onDotClicked(v));
        view = (Button) findViewById(R.id.btnNine);
        view.setOnClickListener(v -> onNineClicked(v));
        view = (Button) findViewById(R.id.btnSix);
        view.setOnClickListener(v -> onSixClicked(v));
        view = (Button) findViewById(R.id.btnThree);
        view.setOnClickListener(v -> onThreeClicked(v));
        view = (Button) findViewById(R.id.btnTwoZero);
        view.setOnClickListener(v -> onTwoZeroClicked(v));
        view = (Button) findViewById(R.id.btnBack);
        view.setOnClickListener(v -> onBackspaceClicked(v));
        view = (Button) findViewById(R.id.btnClear);
        view.setOnClickListener(v -> onClearClicked(v));
        view = (Button) findViewById(R.id.btnPayConfirm);
        view.setOnClickListener(v -> onConfirmClicked(v));
    }

    private void onThreeClicked(View v) {
        appendInput(v.getTag().toString());
    }

    private void onTwoZeroClicked(View v) {
        appendInput(v.getTag().toString());
    }

    private void onSixClicked(View v) {
        appendInput(v.getTag().toString());
    }

    private void onNineClicked(View v) {
        appendInput(v.getTag().toString());
    }

    private void onDotClicked(View v) {
        appendInput(".");
    }

    private void onTwoClicked(View v) {
        appendInput(v.getTag().toString());
    }

    private void onFiveClicked(View v) {
        appendInput(v.getTag().toString());
    }

    private void onEightClicked(View v) {
        appendInput(v.getTag().toString());
    }

    private void onZeroClicked(View v) {
        appendInput(v.getTag().toString());
    }

    private void onOneClicked(View v) {
        appendInput(v.getTag().toString());
    }

    private void onFourClicked(View v) {
        appendInput(v.getTag().toString());
    }

    private void onSevenClicked(View v) {
        appendInput(v.getTag().toString());
    }

    private void onConfirmClicked(View v) {
        validateAndConfirm();
    }

    private void onClearClicked(View v) {
        clearInput();
    }

    private void onBackspaceClicked(View v) {
        deleteLastChar();
    }

    private void appendInput(String str) {
        // Empty or whitespace-only key text is ignored.
        if (StringUtils.isNullOrTrimEmpty(str)) {
            return;
        }
        String input = getInputText() + str;
        // First key: ".", "0" and "00" all start the value as "0.", so the amount never begins
        // with a bare zero, and any other key becomes the whole text.
        if (StringUtils.isNullOrTrimEmpty(getInputText())) {
            if (".".equals(str)) {
                setInputText("0.");
            } else if ("00".equals(str)) {
                setInputText("0.");
            } else if ("0".equals(str)) {
                setInputText("0.");
            } else {
                setInputText(input);
            }

            return;
        }

        // With a point already present, a second point is dropped and extra decimals are cut, e.g.
        // "12.34" plus "5" gives "12.345", trimmed back to "12.34".
        if (hasDecimalPoint()) {
            if (".".equals(str)) {
                return;
            }
            input = trimDecimals(input, 2);
        }
        // Out-of-range text shows an error and keeps the old value. Text that fails to parse falls
        // back to -1.0000001E8, just under minAmount, so it is rejected too.
        if (!isValidAmount(input)) {
            showToastOrMsgBox(R.string.nPayAmountError);
            return;
        }

        setInputText(input);
    }

    /**
     * Keeps at most place digits after the first point. For "12.345" and 2, i is 2 and j is 3, so
     * one character is dropped, giving "12.34".
     */
    private String trimDecimals(String input, int place) {
        int i = input.indexOf(".");
        if (i == -1) {
            return input;
        }
        int j = input.length() - 1 - i;
        if (j <= place) {
            return input;
        }
        j -= place;
        input = input.substring(0, input.length() - j);
        return input;
    }

    private boolean hasDecimalPoint() {
        if (StringUtils.isNullOrTrimEmpty(getInputText())) {
            return false;
        }
        return getInputText().contains(".");
    }

    private String getInputText() {
        return receivedView.getText().toString();
    }

    /**
     * Every change to the text passes through here, so the change view always follows the input.
     */
    private void setInputText(String input) {
        receivedView.setText(input);
        updateChangeAmount();
    }

    private boolean isValidAmount(String text) {
        double num = StringUtils.parseToDouble(text, -1.0000001E8D);
        if (num < this.minAmount) {
            return false;
        }
        if (num > this.maxAmount) {
            return false;
        }
        return true;
    }

    private boolean isAmountInRange() {
        double num = getReceivedAmount();
        if (num < this.minAmount) {
            return false;
        }
        if (num > this.maxAmount) {
            return false;
        }
        return true;
    }

    private double getReceivedAmount() {
        // Unparseable text falls back to -2e8, twice maxAmount negated, which fails
        // isAmountInRange.
        return StringUtils.parseToDouble(getInputText(), (-(this.maxAmount * 2.0D)));
    }

    /**
     * Only empty text and out-of-range amounts are refused; a short amount still confirms, with
     * changeAmt null.
     */
    private void validateAndConfirm() {
        if (StringUtils.isNullOrTrimEmpty(getInputText())) {
            showToastOrMsgBox(R.string.nHint);
            return;
        }
        if (!isAmountInRange()) {
            showToastOrMsgBox(R.string.nPayAmountError);
            return;
        }
        confirm();
    }

    /**
     * Runs on every input change. An out-of-range value shows an error and leaves the previous
     * change text. A negative change shows "not enough" and sets changeAmount to null. E.g. 100
     * received against 86.5 due shows 13.50.
     */
    private void updateChangeAmount() {
        if (StringUtils.isNullOrTrimEmpty(getInputText())) {
            changeView.setText(StringUtils.emptyString());
            return;
        }
        if (!isAmountInRange()) {
            showToastOrMsgBox(R.string.nPayAmountError);
            return;
        }
        double calc = NumberFormatUtil
                .minusNumbers(getReceivedAmount(), shouldPayAmount).doubleValue();
        String text = String.format(Locale.CHINA, "%.2f", calc);
        if (calc < 0.0d) {
            changeView.setText(getString(R.string.cash_not_enough));
            changeAmount = null;
        } else {
            changeView.setText(text);
            changeAmount = changeView.getText().toString();
        }
    }

    private void clearInput() {
        setInputText(StringUtils.emptyString());
    }

    private void deleteLastChar() {
        if (StringUtils.isNullOrTrimEmpty(getInputText())) {
            return;
        }
        String input = getInputText().substring(0, getInputText().length() - 1);
        // Deleting down to a lone "0", as from "0.", empties the field, so the next key goes
        // through the first-key rules again.
        setInputText("0".equals(input) ? StringUtils.emptyString() : input);
    }

    private void confirm() {
        buildResult();
        finish();
    }

    /**
     * changeAmt is null when the cash received is less than the amount due. shouldPay is the
     * double's text form, e.g. 86.5 becomes "86.5".
     */
    private void buildResult() {
        Intent data = new Intent();
        data.putExtra("cashAmt", receivedView.getText().toString());
        data.putExtra("changeAmt", changeAmount);
        data.putExtra("shouldPay", (shouldPayAmount + ""));
        setResult(RESULT_OK, data);
    }

    public static void actionStartForResult(Context context, int requestCode) {
        // context must be an Activity, otherwise the cast throws ClassCastException.
        Intent it = new Intent(context, PopPayCashActivity.class);
        ((Activity) context).startActivityForResult(it, requestCode);
    }

    /**
     * These getters read the result written by buildResult; changeAmt may be stored as null, so
     * all three go through notNullString.
     */
    public static String getCashAmt(Intent data) {
        return StringUtils.notNullString(data.getStringExtra("cashAmt"));
    }

    public static String getChangeAmt(Intent data) {
        return StringUtils.notNullString(data.getStringExtra("changeAmt"));
    }

    public static String getShouldPay(Intent data) {
        return StringUtils.notNullString(data.getStringExtra("shouldPay"));
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

}
