/*
 * Runs the cash-payment screen: a custom keypad builds a received-amount string, and every edit
 * goes through setReceivedText, which redraws the change against the remaining amount due. Input
 * rules allow one decimal point and at most two decimals, keep the value between minus and plus
 * one hundred million, and turn a leading 0, 00 or dot into "0.". The amount due is read once from
 * BillManager in onCreate and kept in shouldPayAmount. On confirm, the amount is checked, a trade
 * number is generated, an "SCA" OrderPay for the remaining amount due is registered with
 * BillManager, and the received text is passed to submitCashPay.
 */
package com.telvebex.fwyzl.activity.pay;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.telvebex.core.domain.OrderPay;
import com.telvebex.fwyzl.saas.R;

import e1.TradeNoGenerator;

import f1.PayHelper;

import i1.PayEndInfo;

import java.util.Locale;

import util.NumberFormatUtil;
import util.StringUtils;

import t1.BillManager;

public class PayCashActivity extends PayBaseActivity {
    private TextView receivedView;
    /**
     * Bound in onCreate to R.id.tvTotalAmount and shows the remaining amount due, not the change.
     */
    private TextView changeView;
    /**
     * Bound to R.id.tvChange; updateChangeDisplay writes the change or the shortage message here.
     */
    private TextView totalAmountView;

    /**
     * Remaining amount due, set only in onCreate from BillManager.
     */
    private double shouldPayAmount;

    /**
     * Inclusive bounds for both range checks; the parse fallbacks below are chosen to fall under
     * minAmount so a fallback value fails the check.
     */
    private final double maxAmount = 100000000; // 最大 1 亿
    private final double minAmount = -100000000; // 最小 - 1 亿


    public static void actionStart(Context context, String title, String banner, String switchFlag, int appType, String payNo) {
        // Passes empty strings for the two parameters after payNo and names this class as the
        // screen to start.
        startPayActivity(context, title, banner, payNo, StringUtils.emptyString(), StringUtils.emptyString(), switchFlag, appType, PayCashActivity.class);
    }

    private void updateChangeDisplay() {
        // 如果输入为空，则不显示
        if (StringUtils.isNullOrTrimEmpty(getReceivedText())) {
            // Empty text blanks the change view with no range check or message, which is the state
            // after clearing or deleting the last digit.
            totalAmountView.setText(StringUtils.emptyString());
            return;
        }

        if (!isReceivedAmountValid()) {
            // Out-of-range text shows the error and leaves the previous change text on screen.
            showToastOrMsgBox(R.string.nPayAmountError);
            return;
        }

        // 找零差额
        double change = NumberFormatUtil.minusNumbers(getReceivedAmount(), shouldPayAmount).doubleValue();
        // Example: received 100 and due 87.5 give 12.5, shown as "12.50"; received 50 gives -37.5,
        // which takes the shortage branch below.
        String changeSt = String.format(Locale.CHINA, "%.2f", change);
        // 小于 0, 提示现金不足
        if (change < 0) {
            totalAmountView.setText(getString(R.string.cash_not_enough));
        } else {
            totalAmountView.setText(changeSt);
            // 记录找零金额
            changeAmt = totalAmountView.getText().toString();
        }
    }

    /**
     * Cuts off extra decimals without rounding: "12.345" with 2 has the point at index 2 and 3
     * decimals, so one character is dropped, giving "12.34"; text without a point is returned
     * unchanged.
     */
    private String trimDecimals(String original, int decimals) {
        // 检查字符串中是否包含小数点
        int decimalPointIndex = original.indexOf(".");

        // 如果字符串中没有小数点，直接返回原始字符串
        if (decimalPointIndex == -1) {
            return original;
        }

        // 计算小数的长度
        int decimalLength = original.length() - decimalPointIndex - 1;

        // 如果小数长度超过 decimals 位，则截断到 decimals 位
        if (decimalLength > decimals) {
            return original.substring(0, original.length() - (decimalLength - decimals));
        }

        return original;
    }


    private String getReceivedText() {
        return receivedView.getText().toString();
    }

    private double getReceivedAmount() {
        // The fallback is -200000000, below minAmount, so isReceivedAmountValid rejects it.
        return StringUtils.parseToDouble(getReceivedText(), minAmount * 2);
    }

    /**
     * 是否包含小数点
     */
    private boolean hasDecimalPoint() {
        if (StringUtils.isNullOrTrimEmpty(getReceivedText())) {
            return false;
        }
        return getReceivedText().contains(".");
    }

    /**
     * 处理数字和小数点输入
     */
    private void inputDigit(String input) {
        // Called by the keypad with "0" to "9", "00" or "."; newValue is built before branching
        // and is used for the non-empty case and for a first digit 1 to 9.
        if (StringUtils.isNullOrTrimEmpty(input)) {
            return;
        }

        String newValue = getReceivedText() + input;

        // First key: 0, 00 or a dot all yield "0.", so the text never starts with a bare zero;
        // this first value skips the range check.
        if (StringUtils.isNullOrTrimEmpty(getReceivedText())) {
            // 当前输入为空
            if (".".equals(input)) {
                // 数字框输入第一个字符为小数点，将其转化为 0.
                setReceivedText("0.");
            } else if ("00".equals(input)) {
                // 数字框输入第一个字符为 00，将其转化为 0.
                setReceivedText("0.");
            } else if ("0".equals(input)) {
                // 数字框输入第一个字符为 0，将其转化为 0.
                setReceivedText("0.");
            } else {
                setReceivedText(newValue);
            }
        } else {
            // 当前输入不为空
            if (hasDecimalPoint()) {
                // 已经存在小数点
                if (".".equals(input)) {
                    // 现在输入为小数点，则不能再输入小数点
                    return;
                } else {
                    // 最多输入两位小数
                    newValue = trimDecimals(newValue, 2);
                }
            }
            // 判断金额是否超出了最大值，如超出，就不允许输入
            if (!isValidAmount(newValue)) {
                // Example: "99999999" plus "9" parses to 999999999, above maxAmount, so the key is
                // rejected and the text stays as it was.
                showToastOrMsgBox(R.string.nPayAmountError);
                return;
            }
            // After trimming, "12.3" plus "00" becomes "12.30", and "12.34" plus "5" becomes
            // "12.34" again, so a third decimal has no effect.
            setReceivedText(newValue);
        }
    }

    /**
     * Range check on the displayed text, used before showing change and before confirming.
     */
    private boolean isReceivedAmountValid() {
        double amount = getReceivedAmount();
        if (amount < minAmount) {
            return false;
        }
        if (amount > maxAmount) {
            return false;
        }
        return true;
    }

    private boolean isValidAmount(String amountText) {
        // Checks a candidate text before it is shown; the fallback -100000010 lies below
        // minAmount, so it fails the check.
        double amount = StringUtils.parseToDouble(amountText, minAmount - 10);
        if (amount < minAmount) {
            return false;
        }
        if (amount > maxAmount) {
            return false;
        }
        return true;
    }

    private void setReceivedText(String value) {
        // Every change to the received text goes through here, so the change view is recomputed
        // right after the text is set.
        receivedView.setText(value);
        updateChangeDisplay();
    }

    @Override
    protected void parseIntent(Intent intent) {
    }

    @Override
    protected PayHelper createDataManager() {
        return null;
    }

    @Override
    protected void showErrorMessage(String msg) {
        String showMsg;

        if (StringUtils.isNullOrTrimEmpty(msg)) {
            // Without a detail message only the failure text is shown; otherwise the detail
            // follows in parentheses.
            showMsg = String.format(Locale.CHINA, "%s", getString(R.string.report_pay_finish_failed));
        } else {
            showMsg = String.format(Locale.CHINA, "%s(%s)", getString(R.string.report_pay_finish_failed), msg);
        }
        showMessageBox(showMsg, true, true, 5);
    }

    @Override
    protected void handlePayResult(PayEndInfo payInfo) {

    }

    @Override
    protected void showPayMessage(String msg) {
    }

    /**
     * 【<】退格
     */
    protected void deleteLastDigit() {
        if (StringUtils.isNullOrTrimEmpty(getReceivedText())) {
            return;
        }
        // Drops the last character; a result of "0" is cleared instead, so backspacing "0." gives
        // empty text rather than a bare zero, matching inputDigit's leading-zero rule.
        String newValue = getReceivedText().substring(0, getReceivedText().length() - 1);
        if ("0".equals(newValue)) {
            newValue = StringUtils.emptyString();
        }
        setReceivedText(newValue);
    }

    protected void clearInput() {
        // Clearing also blanks the change view, because empty text takes the early return in
        // updateChangeDisplay.
        setReceivedText(StringUtils.emptyString());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById call below and in initKeypad.
        setContentView(R.layout.activity_pay_cash);

        // Runs before initToolbar, which takes title as its argument.
        readIntentExtras();

        initKeypad();

        initToolbar(title).setNavigationOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The screen closes only when handleBackPress returns true.
                if (handleBackPress()) {
                    finish();
                }
            }
        });

        changeView = findViewById(R.id.tvTotalAmount);
        totalAmountView = findViewById(R.id.tvChange);

        // shouldPayAmount drives the change and shortage checks, while the displayed amount comes
        // from BillManager's string form.
        shouldPayAmount = BillManager.getDefaultManager().getLeftShouldPayAmt();
        changeView.setText(BillManager.getDefaultManager().getLeftShouldPayAmtString());
    }

    /**
     * Binds receivedView, then wires each key to a fixed string for inputDigit; back, clear and
     * confirm call their own methods. Must run after setContentView.
     */
    protected void initKeypad() {
        // 数字键盘
        receivedView = findViewById(R.id.tvReceived);

        Button btnSeven = findViewById(R.id.btnSeven);
        Button btnFour = findViewById(R.id.btnFour);
        Button btnOne = findViewById(R.id.btnOne);
        Button btnZero = findViewById(R.id.btnZero);
        Button btnEight = findViewById(R.id.btnEight);
        Button btnFive = findViewById(R.id.btnFive);
        Button btnTwo = findViewById(R.id.btnTwo);
        Button btnDot = findViewById(R.id.btnDot);
        Button btnNine = findViewById(R.id.btnNine);
        Button btnSix = findViewById(R.id.btnSix);
        Button btnThree = findViewById(R.id.btnThree);
        Button btnTwoZero = findViewById(R.id.btnTwoZero);
        Button btnBack = findViewById(R.id.btnBack);
        Button btnClear = findViewById(R.id.btnClear);
        Button btnConfirm = findViewById(R.id.btnPayConfirm);

        btnSeven.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                inputDigit("7");
            }
        });
        btnFour.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                inputDigit("4");
            }
        });
        btnOne.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                inputDigit("1");
            }
        });
        btnZero.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                inputDigit("0");
            }
        });
        btnEight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                inputDigit("8");
            }
        });
        btnFive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                inputDigit("5");
            }
        });
        btnTwo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                inputDigit("2");
            }
        });
        btnNine.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                inputDigit("9");
            }
        });
        btnSix.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                inputDigit("6");
            }
        });
        btnThree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                inputDigit("3");
            }
        });
        btnTwoZero.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The 00 key appends two characters at once; after a decimal point trimDecimals
                // may keep only one of them.
                inputDigit("00");
            }
        });
        btnDot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                inputDigit(".");
            }
        });
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteLastDigit();
            }
        });
        btnClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearInput();
            }
        });

        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmPayment();
            }
        });
    }

    protected void confirmPayment() {
        // Checks run in this order: payment preparation taking too long, already finished, empty,
        // out of range, then short of the amount due; each stops the confirm with its own outcome.
        if (BillManager.getDefaultManager().longTimeSincePrepareToPayBeginTime()) {
            showLongToast(R.string.prepare_pay_time_err);
            return;
        }

        // After payment has finished, the confirm key closes the screen, setting canGoBack first.
        if (payStep == PayStep.Finished) {
            canGoBack = true;
            finish();
            return;
        }

        // 输入为空
        if (StringUtils.isNullOrTrimEmpty(getReceivedText())) {
            showToastOrMsgBox(R.string.nHint);
            return;
        }

        if (!isReceivedAmountValid()) {
            showToastOrMsgBox(R.string.nPayAmountError);
            return;
        }

        // Example: due 87.5 with received 80 stops here; received 87.5 passes, since equality is
        // allowed.
        if (getReceivedAmount() < shouldPayAmount) {
            showToastOrMsgBox(R.string.cash_not_enough);
            return;
        }

        // A new trade number is generated, from the store's DogNo, on each confirm that passes the
        // checks.
        outFlowNo = TradeNoGenerator.genTradeNo(application.getStoreInfo().getDogNo());

        // Called with the same "SCA" pay number as the entry added below, before it is added.
        BillManager.getDefaultManager().removeAllOrderPays("SCA");

        OrderPay orderPay = new OrderPay();
        orderPay.PayNo = "SCA";
        // PayAmt is the remaining amount due, not the received cash; ChangeAmt and the member
        // fields are left empty.
        orderPay.PayAmt = BillManager.getDefaultManager().getLeftShouldPayAmtString();
        orderPay.BuyPrice = StringUtils.emptyString();
        orderPay.OutFlowNo = outFlowNo;
        orderPay.ChangeAmt = StringUtils.emptyString();
        orderPay.PayCardNo = StringUtils.emptyString();
        orderPay.DiscAmt = StringUtils.emptyString();
        orderPay.PayMbName = StringUtils.emptyString();
        orderPay.PayMbMobile = StringUtils.emptyString();
        orderPay.PayMbLeftAmt = StringUtils.emptyString();
        orderPay.PayMbLeftScore = StringUtils.emptyString();
        // The entry is registered before submitCashPay receives the received text, which may end
        // in a dot such as "100.".
        BillManager.getDefaultManager().addOrderPay(orderPay);

        // 回调通知
        submitCashPay(receivedView.getText().toString());
    }
}
