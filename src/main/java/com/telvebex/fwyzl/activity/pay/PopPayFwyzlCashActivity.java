/*
 * Shows a cash keypad dialog. It builds a received-amount string one key at a time, shows the
 * change against the order's unpaid amount, and hands the entry back to the caller. The unpaid
 * amount is read once from the shared PayFlowManager in onCreate. Every keypad edit goes through
 * setAmountText, which redraws the entry and recomputes the change. Confirm validates the entry,
 * then buildResultIntent sets a RESULT_OK intent before finish; the close button finishes without
 * setting a result. Callers open it with actionStartForResult and read the typed text back with
 * getCashAmt.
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

import order.PayFlowManager;

import com.telvebex.fwyzl.activity.share.BaseDialogActivity;
import com.telvebex.fwyzl.saas.R;

import java.util.Locale;

import util.NumberFormatUtil;
import util.StringUtils;

/**
 * 现金支付弹窗
 */
public class PopPayFwyzlCashActivity extends BaseDialogActivity {

    private Button closeButton;
    /**
     * The typed entry lives only in this view's text, and every check parses it again from there.
     */
    private TextView receivedAmountView;
    private TextView totalAmountView;
    /**
     * Shows either the formatted change or the not-enough text, and is cleared when the entry is
     * empty.
     */
    private TextView changeView;
    /**
     * 未支付金额
     */
    private double notPaidAmount;
    /**
     * 找零
     */
    private String changeAmount;

    /**
     * 最大允许金额
     */
    private final double maxAmount = 1E08;

    /**
     * 最小允许金额
     */
    private final double minAmount = -1E08;

    /**
     * Reads back the raw received-amount text that buildResultIntent stored under cashAmt, passed
     * through StringUtils.notNullString.
     */
    public static String getCashAmt(Intent data){
        return StringUtils.notNullString(data.getStringExtra("cashAmt"));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pop_pay_fwyzl_cash);

        initIntent();
        // bindViews wires receivedAmountView and every keypad listener. changeView is bound a few
        // lines below, still inside onCreate, so it is set before any click can reach
        // refreshChange.
        bindViews();

        ((TextView)findViewById(R.id.tvTitle)).setText(String.format(Locale.getDefault(),"%s: %s", this.getString(R.string.daizhifu), PayFlowManager.getDefaultManager().getNotPaidAmountString()));

        this.closeButton = ((Button) findViewById(R.id.btnClose));
        this.closeButton.setOnClickListener(this::onCloseClick);

        this.totalAmountView = ((TextView) findViewById(R.id.tvTotalAmount));
        this.changeView = ((TextView) findViewById(R.id.tvChange));

        // Captured once here, so the change display and the over-payment check both compare
        // against this snapshot.
        this.notPaidAmount = PayFlowManager.getDefaultManager().getNotPaidAmount();
        this.totalAmountView.setText(PayFlowManager.getDefaultManager().getNotPaidAmountString());

        setDialogSize((ViewGroup) findViewById(R.id.containerParent), 0.9f, 0.8f,true);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void onCloseClick(View view){
        finish();
    }

    /**
     * The context is cast to Activity so it can start this dialog for a result. The request code
     * returns in the caller's onActivityResult.
     */
    public static void actionStartForResult(Context context, int requestCode) {
        Intent intent = new Intent(context, PopPayFwyzlCashActivity.class);
        Activity activity = (Activity) context;
        activity.startActivityForResult(intent, requestCode);
    }

    private void confirm() {
        // The result must be set before finish so the caller receives the extras.
        this.buildResultIntent();

        this.finish();
    }

    private void buildResultIntent(){
        Intent data = new Intent();
        // cashAmt is the raw text, e.g. "20.5". changeAmt is null when the cash falls short.
        // shouldPay is the double joined to an empty string, so 35.5 becomes "35.5".
        data.putExtra("cashAmt", this.receivedAmountView.getText().toString());
        data.putExtra("changeAmt", this.changeAmount);
        data.putExtra("shouldPay", "" + notPaidAmount);
        this.setResult(Activity.RESULT_OK, data);
    }

    private void initIntent(){
        this.getIntent();
    }

    private void bindViews() {
        this.receivedAmountView = (TextView) findViewById(R.id.tvReceived);

        Button btnSeven = (Button) findViewById(R.id.btnSeven);
        Button btnFour = (Button) findViewById(R.id.btnFour);
        Button btnOne = (Button) findViewById(R.id.btnOne);
        Button btnZero = (Button) findViewById(R.id.btnZero);

        Button btnEight = (Button) findViewById(R.id.btnEight);
        Button btnFive = (Button) findViewById(R.id.btnFive);
        Button btnTwo = (Button) findViewById(R.id.btnTwo);
        Button btnDot = (Button) findViewById(R.id.btnDot);

        Button btnNine = (Button) findViewById(R.id.btnNine);
        Button btnSix = (Button) findViewById(R.id.btnSix);
        Button btnThree = (Button) findViewById(R.id.btnThree);
        Button btnTwoZero = (Button) findViewById(R.id.btnTwoZero);

        Button btnBackspace = (Button) findViewById(R.id.btnBack);
        Button btnClear = (Button) findViewById(R.id.btnClear);
        Button btnConfirm = (Button) findViewById(R.id.btnPayConfirm);

        // Digit keys pass their view tag to appendDigit, while the dot key passes "." directly.
        btnSeven.setOnClickListener(this::onSevenClick);
        btnFour.setOnClickListener(this::onFourClick);
        btnOne.setOnClickListener(this::onOneClick);
        btnZero.setOnClickListener(this::onZeroClick);

        btnEight.setOnClickListener(this::onEightClick);
        btnFive.setOnClickListener(this::onFiveClick);
        btnTwo.setOnClickListener(this::onTwoClick);
        btnNine.setOnClickListener(this::onNineClick);

        btnSix.setOnClickListener(this::onSixClick);
        btnThree.setOnClickListener(this::onThreeClick);
        btnTwoZero.setOnClickListener(this::onTwoZeroClick);
        btnDot.setOnClickListener(this::onDotClick);

        btnBackspace.setOnClickListener(this::onBackspaceClick);
        btnClear.setOnClickListener(this::onClearClick);
        btnConfirm.setOnClickListener(this::onConfirmClick);
    }

    /**
     * 数字
     */
    private void appendDigit(String digit) {
        // Blank input is ignored, so a key with an empty tag changes nothing.
        if (StringUtils.isNullOrTrimEmpty(digit)) return;

        // Built before the branches below, so on empty text it is just the pressed key.
        String afterAppended = getReceivedText() + digit;

        // 输入为空时，"."、"0"、"00" 均转为 "0."
        if (StringUtils.isNullOrTrimEmpty(getReceivedText())) {
            if(".".equals(digit)){
                this.setAmountText("0.");
            }
            else if("00".equals(digit)) {
                this.setAmountText("0.");
            } else if ("0".equals(digit) ) {
                this.setAmountText("0.");
            } else {
                // Any other key on empty text starts the entry with that key, e.g. "7". Because of
                // this, a bare "0" is never stored.
                this.setAmountText(afterAppended);
            }
            return;
        }

        // Once a point exists, a second "." is dropped and the decimals are cut to two. For
        // example, "12.34" plus "5" gives "12.345", which becomes "12.34", and "12.3" plus "00"
        // gives "12.300", which becomes "12.30".
        if (this.hasDecimalPoint()) {
            // 是小数点，则不处理
            if (".".equals(digit)) return;

            afterAppended = this.trimDecimals(afterAppended, 2);
        }

        // 如果不是有效的数字，则提示
        if (!isValidAmount(afterAppended)) {
            // For example, "10000000" plus "00" parses to 1E9, above maxAmount, so the old text
            // stays. Unparseable text falls back to -1.0000001E08, below minAmount, and is
            // rejected the same way.
            showToastOrMsgBox(R.string.nPayAmountError);
            return;
        }

        this.setAmountText(afterAppended);
    }

    /**
     * Every edit passes through here, so the change view always matches the entry.
     */
    private void setAmountText(String amt) {
        this.receivedAmountView.setText(amt);
        this.refreshChange();
    }

    private void onZeroClick(View view) {
        this.appendDigit(view.getTag().toString());
    }

    private void onOneClick(View view) {
        this.appendDigit(view.getTag().toString());
    }

    /**
     * 退格
     */
    private void onBackspaceClick(View view) {
        this.deleteLastDigit();
    }

    /**
     * 清空
     */
    private void onClearClick(View view) {
        this.clearAmount();
    }

    /**
     * 确定
     */
    private void onConfirmClick(View view) {
        this.validateAndConfirm();
    }

    private void deleteLastDigit() {
        if (StringUtils.isNullOrTrimEmpty(this.getReceivedText())) return;
        // Drops the last character, and a leftover "0" becomes empty. For example, "0.5" becomes
        // "0.", then "0" is stored as "".
        String afterDeleted = this.getReceivedText().substring(0, this.getReceivedText().length() - 1);
        setAmountText("0".equals(afterDeleted) ? StringUtils.emptyString() : afterDeleted);
    }

    // 清空
    private void clearAmount(){
        // Setting empty text also clears the change through refreshChange.
        this.setAmountText(StringUtils.emptyString());
    }

    /**
     * 刷新找零
     */
    private void refreshChange() {
        // An empty entry clears the change and skips the range check.
        if (StringUtils.isNullOrTrimEmpty(this.getReceivedText())) {
            this.changeView.setText(StringUtils.emptyString());
            return;
        }

        // When out of range, the previous change text and changeAmount are left as they were.
        if (!isAmountInRange()) {
            showToastOrMsgBox(R.string.nPayAmountError);
            return;
        }

        // Example: notPaidAmount 35.5 and entry "50" give 14.5, shown as "14.50". Entry "20" gives
        // -15.5, which takes the not-enough branch.
        double changeAmt = NumberFormatUtil.minusNumbers(this.getReceivedAmount(), this.notPaidAmount).doubleValue();

        // Locale.CHINA keeps a dot as the decimal separator with exactly two places.
        String changeTxt = String.format(Locale.CHINA, "%.2f", changeAmt);

        // changeAmount is only set when the change is zero or more. A shortfall shows the
        // not-enough text and resets the field to null.
        if (changeAmt < 0) {
            this.changeView.setText(this.getString(R.string.cash_not_enough));
            this.changeAmount = null;
        } else {
            this.changeView.setText(changeTxt);
            this.changeAmount = changeView.getText().toString();
        }
    }

    private void validateAndConfirm() {
        // The checks run in order: empty, then range, then more than unpaid. With notPaidAmount
        // 35.5, "40" is rejected, while "35.5" or "20" reach confirm.
        if (StringUtils.isNullOrTrimEmpty(this.getReceivedText())) {
            showToastOrMsgBox(R.string.nHint);
            return;
        }

        if (!isAmountInRange()) {
            showToastOrMsgBox(R.string.nPayAmountError);
            return;
        }

        if (this.getReceivedAmount() > this.notPaidAmount) {
            showToastOrMsgBox(R.string.fwyzl_cash_too_many);
            return;
        }

        this.confirm();
    }

    /**
     * Cuts characters from the end without rounding. For "1.2345" with max 2, the point is at
     * index 1 and the length is 6, so decimalLength is 4 and two characters are dropped, giving
     * "1.23".
     */
    private String trimDecimals(String afterAppended, int maxDecimalLength) {
        int decimalIndex = afterAppended.indexOf(".");
        if (decimalIndex == -1) return afterAppended;

        int decimalLength = afterAppended.length() - decimalIndex - 1;
        if (decimalLength > maxDecimalLength) {
            return afterAppended.substring(0, afterAppended.length() - (decimalLength - maxDecimalLength));
        }

        return afterAppended;
    }

    private String getReceivedText() {
        return this.receivedAmountView.getText().toString();
    }

    private double getReceivedAmount() {
        // The fallback -2E08 lies below minAmount, so unparseable text fails isAmountInRange.
        return StringUtils.parseToDouble(getReceivedText(), -2E08);
    }

    private boolean hasDecimalPoint() {
        if (StringUtils.isNullOrTrimEmpty(this.getReceivedText())) return false;
        return this.getReceivedText().contains(".");
    }

    /**
     * Both bounds are inclusive, so exactly 1E08 or -1E08 passes.
     */
    private boolean isAmountInRange() {
        double amountValue = this.getReceivedAmount();

        if(amountValue < this.minAmount) return false;
        if(amountValue > this.maxAmount) return false;

        return true;
    }

    private boolean isValidAmount(String amountNumber) {
        double amountValue = StringUtils.parseToDouble(amountNumber, -1.0000001E08);

        if (amountValue < this.minAmount) return false;
        if (amountValue > this.maxAmount) return false;

        return true;
    }

    /// region 事件

    private void onSevenClick(View view) {
        this.appendDigit(view.getTag().toString());
    }

    private void onFourClick(View view) {
        this.appendDigit(view.getTag().toString());
    }

    private void onEightClick(View view) {
        this.appendDigit(view.getTag().toString());
    }

    private void onFiveClick(View view) {
        this.appendDigit(view.getTag().toString());
    }

    private void onTwoClick(View view){
        this.appendDigit(view.getTag().toString());
    }

    private void onNineClick(View view) {
        this.appendDigit(view.getTag().toString());
    }

    private void onSixClick(View view) {
        this.appendDigit(view.getTag().toString());
    }

    private void onThreeClick(View view) {
        this.appendDigit(view.getTag().toString());
    }

    private void onTwoZeroClick(View view){
        this.appendDigit(view.getTag().toString());
    }

    private void onDotClick(View view) {
        this.appendDigit(".");
    }

    /// endregion
}
