/*
 * Collects a bill discount either as a percentage of the bill or as a payable amount, checks it
 * against the logged-in cashier's limits, and returns it to the caller as result extras. onCreate
 * reads the bill total from the intent, sets the limits and hint texts in refreshDiscountState,
 * then starts in percentage mode. Focusing either input switches mode through setDiscountMode and
 * clears the other field. On the first confirm, a value outside the limits opens
 * BillDiscountAuthActivity with request code 10. That screen's result replaces the limits with the
 * authorizer's and runs the check once more, this time showing an error instead of asking again.
 */
package com.telvebex.fwyzl.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.spannable.FoodSpanBuilder;

import com.telvebex.core.domain.PosCashier;
import com.telvebex.fwyzl.activity.share.BaseDialogActivity;
import com.telvebex.fwyzl.saas.R;
import com.telvebex.fwyzl.view.widget.CusClearTitleEditText;

import util.NumberFormatUtil;
import util.StringUtils;

/**
 * 账单折扣信息自定义输入界面
 */
public class BillDiscountActivity extends BaseDialogActivity {

    /**
     * Only one of the two inputs is enabled at a time, and discType says which one confirmDiscount
     * reads.
     */
    private CusClearTitleEditText percentInput;
    private CusClearTitleEditText valueInput;
    // 输入提示
    private TextView percentInputHint;
    private LinearLayout percentHintArea;
    private TextView percentHintText;
    private LinearLayout valueHintArea;
    private TextView valueHintText;

    // 参数，输入的类型（"P" 按百分比，"S" 按金额）
    private String discType;
    /**
     * Lowest percentage the entered value may reach without authorization. 100 means no discount
     * is allowed and 0 means no limit, matching the hints chosen in refreshDiscountState.
     */
    private double discountPercentLimit;

    /**
     * Bill total from the launching intent, and the upper bound for amount mode.
     */
    private double totalPay;
    private double canDiscountAmount;

    /**
     * Allowed range for amount mode: the maximum is totalPay and the minimum is totalPay minus the
     * special allowance, clamped at 0.
     */
    private double minDiscountValue;
    private double maxDiscountValue;

    /**
     * Account entered on the authorization screen; it stays null until that screen returns OK.
     */
    private String discountAuthIdValue;

    //region 按钮点击

    private void confirmDiscount(boolean isFirst) {
        // 折扣有效性检查
        String inputValue = "P".equals(discType) ?
                percentInput.editor().getText().toString() : valueInput.editor().getText().toString();
        // In percentage mode the value is the share of the bill to charge, and only 0 to 100 is
        // valid. With a limit of 85, an input of 80 is a deeper discount than allowed and needs
        // authorization.
        if ("P".equals(discType)) {
            double percentValue = StringUtils.parseToDouble(inputValue, -1);
            if (percentValue > 100 || percentValue < 0) {
                showToastOrMsgBox(R.string.discount_error);
                return;
            }
            if (percentValue < discountPercentLimit) {
                // isFirst is true only from the confirm button. After authorization,
                // onActivityResult passes false, so a value still below the new limit shows an
                // error instead of reopening the auth screen.
                if (isFirst)
                    BillDiscountAuthActivity.actionStartForResult(BillDiscountActivity.this, 10);
                else
                    showToastOrMsgBox(R.string.discount_error);
                return;
            }
        } else {
            double valueAmount = StringUtils.parseToDouble(inputValue, -1);
            // Example: totalPay 200 and an allowance of 30 give a range of 170 to 200, so an input
            // of 160 leads to authorization.
            if (valueAmount < minDiscountValue || valueAmount > maxDiscountValue) {
                if (isFirst) {
                    BillDiscountAuthActivity.actionStartForResult(BillDiscountActivity.this, 10);
                } else {
                    showToastOrMsgBox(R.string.discount_val_no_auth_hint);
                }
                return;
            }
        }
        // The empty check runs after the range checks, so only input those checks accepted reaches
        // it.
        if (StringUtils.isNullOrTrimEmpty(inputValue)) {
            showToastOrMsgBox(R.string.discount_empty);
            return;
        }
        // The result extras are set before finish so the caller receives them in onActivityResult.
        returnDiscountResult(inputValue);
        finish();
    }

    /**
     * Switches between percentage ("P") and amount ("S") entry. It reads discountPercentLimit, so
     * refreshDiscountState must have run first.
     */
    private void setDiscountMode(boolean percentMode) {
        if (percentMode) {
            discType = "P";

            percentInput.setEnable(true);
            valueInput.setEnabled(false);

            percentHintArea.setVisibility(View.VISIBLE);
            // The percentage input hint is shown only when the limit is not 100, that is, when
            // some discount is allowed.
            if (discountPercentLimit != 100)
                percentInputHint.setVisibility(View.VISIBLE);
            else
                percentInputHint.setVisibility(View.GONE);
            valueHintArea.setVisibility(View.GONE);

            // Clearing the inactive field keeps text from the other mode out of the result.
            valueInput.editor().setText(StringUtils.emptyString());
        } else {
            discType = "S";

            percentInput.setEnable(false);
            valueInput.setEnabled(true);

            percentHintArea.setVisibility(View.GONE);
            percentInputHint.setVisibility(View.GONE);
            valueHintArea.setVisibility(View.VISIBLE);

            percentInput.editor().setText(StringUtils.emptyString());
        }

    }

    /**
     * Sets both modes' limits and hint texts from a percentage limit and a special allowance.
     * onCreate calls it with the cashier's values, and onActivityResult calls it again with the
     * authorizer's values.
     */
    private void refreshDiscountState(double maxDisc, double spDiscMax) {
        // 预先处理数据
        if (canDiscountAmount > totalPay)
            canDiscountAmount = totalPay;
        // 更新
        String discValStr;
        PosCashier cashier = application.getLoginUser().getCashier();
        // The null check is on the logged-in cashier even when the values come from an authorizer.
        // Without a cashier both modes are locked: the percentage limit is 100 and the amount
        // range is 0 to 0.
        if (cashier == null) {
            showToastOrMsgBox(R.string.discount_get_failed);
            discountPercentLimit = 100D;
            minDiscountValue = maxDiscountValue = 0D;
            valueHintText.setText(getString(R.string.discount_val_no_auth_hint));
            discValStr = "100";
        } else {
            // 通过获取支持的百分比，写入输入最大值
            discountPercentLimit = maxDisc;
            // The limit is shown in tenths, so 85 becomes 8.5 followed by the discount_zhe text.
            discValStr = NumberFormatUtil.removeDoubleEndZero(maxDisc / 10D);
            // 计算最大折扣值
            maxDiscountValue = totalPay;
            // Example: totalPay 50 with an allowance of 80 gives -30, which the next check raises
            // to 0.
            minDiscountValue = maxDiscountValue - spDiscMax;
            if (minDiscountValue < 0)
                minDiscountValue = 0;
            // 更新提示
            if (spDiscMax == 0D) {
                // A zero allowance leaves only totalPay itself in range, so the no-authorization
                // hint is shown.
                valueHintText.setText(getString(R.string.discount_val_no_auth_hint));
            } else {
                // Builds the hint from six text pieces, each coloured by the matching entry of the
                // last array, showing the min-to-max range.
                valueHintText.setText(FoodSpanBuilder.convertTxtToSpannableStrings(this,
                        new String[]{
                                getString(R.string.discount_val_hint),
                                getString(R.string.currency_symbol),
                                NumberFormatUtil.formatNum(minDiscountValue, 2, true),
                                " - ",
                                getString(R.string.currency_symbol),
                                NumberFormatUtil.formatNum(maxDiscountValue, 2, true)
                        }, new int[]{14},
                        new int[]{R.color.txt_dark_gray, R.color.orange, R.color.orange, R.color.txt_dark_gray, R.color.orange, R.color.orange}));
            }
        }
        // This hint depends only on the final discountPercentLimit, so it covers both the
        // no-cashier branch and the cashier branch.
        if (100D == discountPercentLimit) {
            percentHintText.setText(getString(R.string.discount_val_no_auth_hint));
        } else if (0D == discountPercentLimit) {
            percentHintText.setText(getString(R.string.discount_val_no_limit_hint));
        } else {
            percentHintText.setText(getString(R.string.discount_percent_hint) + discValStr + getString(R.string.discount_zhe));
        }
    }

    //endregion 按钮点击

    //region 打开活动

    public static void actionStartForResult(Context context, double totalPay, double canDiscountAmount, int requestCode) {
        // The context is cast to Activity to start for a result, so it must be one. The caller
        // reads the outcome with the static getters below.
        Intent intent = new Intent(context, BillDiscountActivity.class);
        intent.putExtra("totalPay", totalPay);
        intent.putExtra("canDiscountAmount", canDiscountAmount);
        ((Activity) context).startActivityForResult(intent, requestCode);
    }

    private void readIntentExtras() {
        Intent intent = getIntent();
        // Both amounts default to 0 when the extra is missing.
        totalPay = intent.getDoubleExtra("totalPay", 0D);
        canDiscountAmount = intent.getDoubleExtra("canDiscountAmount", 0D);
    }

    /**
     * 设置返回的结果
     */
    private void returnDiscountResult(String value) {
        Intent intent = new Intent();
        setResult(RESULT_OK, intent);
        intent.putExtra("discType", discType);
        intent.putExtra("discValue", value);
        // Uses the authorizer's account from the auth screen. StringUtils.notNullString is given
        // the logged-in user's account as the other choice.
        intent.putExtra("discountAuthId", StringUtils.notNullString(discountAuthIdValue, application.getLoginUser().getAccount()));
    }

    /**
     * Reads the key written by returnDiscountResult, which holds "P" or "S".
     */
    public static String getDiscType(Intent data) {
        return data.getStringExtra("discType");
    }

    public static String getDiscValue(Intent data) {
        return data.getStringExtra("discValue");
    }

    public static String getDiscountAuthId(Intent data) {
        return data.getStringExtra("discountAuthId");
    }

    //endregion 打开活动

    //region 从折扣授权返回

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 10 is the authorization screen. A cancelled result leaves the limits
        // unchanged and the dialog open.
        if (requestCode == 10 && resultCode == RESULT_OK) {
            double discAmtMaxPercent = BillDiscountAuthActivity.getDiscAmt(data);
            double spDiscAmtMax = BillDiscountAuthActivity.getSpDiscAmt(data);
            // The authorizer's limits replace the cashier's before the value is checked again.
            refreshDiscountState(discAmtMaxPercent, spDiscAmtMax);
            discountAuthIdValue = BillDiscountAuthActivity.getDiscountAuthId(data);
            // Passing false keeps a still-invalid value from opening authorization a second time.
            confirmDiscount(false);
        }
    }

    //endregion 从折扣授权返回

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bill_discount);
        // The extras must be read before refreshDiscountState, which uses totalPay.
        readIntentExtras();

        percentInput = (CusClearTitleEditText) findViewById(R.id.editDiscountPercent);
        valueInput = (CusClearTitleEditText) findViewById(R.id.editDiscountVal);
        percentHintArea = (LinearLayout) findViewById(R.id.areaDiscountHintPercent);
        valueHintArea = (LinearLayout) findViewById(R.id.areaDiscountHintVal);

        percentHintText = (TextView) findViewById(R.id.tvDiscountPercentHint);
        percentInputHint = (TextView) findViewById(R.id.tvDiscountPercentInputHint);
        valueHintText = (TextView) findViewById(R.id.tvDiscountValHint);

        TextView total = (TextView) findViewById(R.id.tvTotal);

        findViewById(R.id.btnConfirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmDiscount(true);
            }
        });
        findViewById(R.id.btnClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelAndFinish();
            }
        });
        // Giving focus to an input selects its mode.
        valueInput.setFocusChangeListener(new CusClearTitleEditText.FocusInterceptor() {
            @Override
            public boolean onFocusChange(boolean hasFocus) {
                if (hasFocus) {
                    setDiscountMode(false);
                }
                return true;
            }
        });
        percentInput.setFocusChangeListener(new CusClearTitleEditText.FocusInterceptor() {
            @Override
            public boolean onFocusChange(boolean hasFocus) {
                if (hasFocus) {
                    setDiscountMode(true);
                }
                return true;
            }
        });

        // refreshDiscountState runs before setDiscountMode(true) because setDiscountMode uses
        // discountPercentLimit to show or hide the percentage input hint.
        PosCashier cashier = application.getLoginUser().getCashier();
        if (cashier == null) {
            refreshDiscountState(0, 0);
        } else {
            refreshDiscountState(cashier.getDiscAmt(), cashier.getSpDiscAmt(totalPay));
        }

        setDiscountMode(true);

        // Shows the bill total: the label at size 14 in black, the amount at 16 in orange.
        total.setText(FoodSpanBuilder.convertTxtToSpannableStrings(this,
                new String[]{getString(R.string.sub_amout), NumberFormatUtil.formatNum(totalPay, 2, false)},
                new int[]{14, 16},
                new int[]{R.color.black, R.color.orange}));
    }

    private void cancelAndFinish() {
        // An explicit RESULT_CANCELED tells the caller that no discount was chosen.
        setResult(RESULT_CANCELED, new Intent());
        finish();
    }

}
