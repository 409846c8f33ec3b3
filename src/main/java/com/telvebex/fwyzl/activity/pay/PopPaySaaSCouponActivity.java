/*
 * Shows the details of one SaaS coupon in a dialog and returns RESULT_OK when the user confirms
 * it. The caller passes the coupon as JSON through actionStartForResult. onCreate binds the views,
 * shows the unpaid order amount in the title, then parses the JSON into a SaaSCouponItem and hands
 * it to showCoupon, which fills the type, validity, limit and remark fields. Confirm sets the
 * result and finishes; the close button finishes without a result; a parse or display error shows
 * a failure notice and closes.
 */
package com.telvebex.fwyzl.activity.pay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import order.PayFlowManager;

import app.spannable.FoodSpanBuilder;

import com.telvebex.core.domain.coupon.SaaSCouponItem;
import com.telvebex.core.domain.coupon.SaaSCouponPluInfo;
import com.telvebex.fwyzl.activity.share.BaseDialogActivity;
import com.telvebex.fwyzl.saas.R;

import java.util.Locale;

import util.JsonUtil;
import util.NumberFormatUtil;
import util.StringUtils;

/**
 * SaaS优惠券
 */
public class PopPaySaaSCouponActivity extends BaseDialogActivity {
    /**
     * JSON of one SaaSCouponItem, read from the "cpInfoJson" extra that actionStartForResult
     * writes; it is parsed only once, in onCreate, after every view is bound.
     */
    private String cpInfoJson;

    private TextView cpNoView;
    private TextView cpTypeView;// 优惠券类型
    private TextView cpTypeDescView;// 优惠描述
    private TextView startEndDateView;

    private TextView limitTimeView;
    private TextView limitCatView;
    private TextView limitWareView;
    private TextView remarkView;

    private void readCpInfoFromIntent() {
        Intent intent = getIntent();
        cpInfoJson = intent.getStringExtra("cpInfoJson");
    }

    private void onConfirmClick(View view) {
        confirm();
    }

    private void onCloseClick(View view) {
        finish();
    }

    /**
     * The result Intent is empty, so the caller learns only that the coupon was confirmed; closing
     * through onCloseClick sets no result and the caller gets Android's default RESULT_CANCELED.
     */
    private void setResultOk() {
        Intent intentResult = new Intent();
        setResult(Activity.RESULT_OK, intentResult);
    }

    /**
     * 优惠券
     */
    private void showCoupon(SaaSCouponItem couponItem) {
        // Only CpType "A" gets past this check; any other type shows the unsupported message and
        // returns before any field is filled.
        if (!"A".equals(couponItem.CpType)) {
            showMessageBox(getString(R.string.coupon_type_not_support), true);
            return;
        }
        //券号
        cpNoView.setText(couponItem.CpBarcode);
        //券类型
        if ("N".equals(couponItem.CpType)) {
            cpTypeView.setText(getString(R.string.coupon_type_n));
            FoodSpanBuilder.setText(this, cpTypeDescView,
                    new String[]{getString(R.string.currency_symbol), NumberFormatUtil.formatNum(couponItem.CpAmt, 2, true)},
                    new int[]{18, 20},
                    new int[]{R.color.white, R.color.white});
        } else if ("D".equals(couponItem.CpType)) {
            cpTypeView.setText(getString(R.string.coupon_type_d));
            // CpAmt is divided by ten before formatting, so a CpAmt of 85 becomes 8.5, which
            // formatNum then writes with zero decimals ahead of the discount unit.
            double disCP = couponItem.CpAmt / 10.0;
            FoodSpanBuilder.setText(this, cpTypeDescView,
                    new String[]{NumberFormatUtil.formatNum(disCP, 0, true), getString(R.string.discount_zhe)},
                    new int[]{20, 18},
                    new int[]{R.color.white, R.color.white});
        } else if ("G".equals(couponItem.CpType)) {
            cpTypeView.setText(getString(R.string.coupon_type_g));
            cpTypeDescView.setText(String.format("%s x %s", couponItem.FoodName, couponItem.CpFoodQty));
        } else if ("L".equals(couponItem.CpType)) {
            cpTypeView.setText(getString(R.string.coupon_type_l));
            cpTypeDescView.setText(String.format("%s x %s", couponItem.FoodName, couponItem.CpFoodQty));
        } else if ("A".equals(couponItem.CpType)) {
            cpTypeView.setText(getString(R.string.coupon_type_a));
            // The remaining balance is the card amount minus the used amount, e.g. CpCardAmt 100
            // and CpUsedAmt 30 give 70, shown as "70.00" by %.2f in the default locale after the
            // total label.
            double avb = NumberFormatUtil.minusNumbers(couponItem.CpCardAmt, couponItem.CpUsedAmt).doubleValue();
            cpTypeDescView.setText(getString(R.string.coupon_type_a_total)
                    + NumberFormatUtil.formatNum(couponItem.CpCardAmt, 2, false) + " "
                    + getString(R.string.coupon_type_a_left)
                    + String.format(Locale.getDefault(), "%.2f", avb));
        } else if ("Z".equals(couponItem.CpType)) {
            cpTypeView.setText(getString(R.string.coupon_type_z));
            StringBuilder codeBuf = new StringBuilder();
            // With no PLU list the description stays empty; otherwise PluType "A" numbers follow
            // the buy label and PluType "B" numbers follow the gift label, each joined by "、".
            if (couponItem.CouponPluInfoList != null) {
                codeBuf.append(getString(R.string.coupon_type_z_buy));
                boolean hasData = false;
                for (SaaSCouponPluInfo pluInfo : couponItem.CouponPluInfoList) {
                    if ("A".equals(pluInfo.PluType)) {
                        codeBuf.append(pluInfo.PluNo);
                        codeBuf.append("、");
                        hasData = true;
                    }
                }
                // Removes the "、" left after the last number, so PLUs 101 and 102 read "101、102";
                // when nothing was added, nothing is removed and the label stays whole.
                if (hasData) {
                    codeBuf.delete(codeBuf.length() - 1, codeBuf.length());
                }
                codeBuf.append(" ");
                codeBuf.append(getString(R.string.coupon_type_z_gift));
                // Reset so that the gift list's trimming depends only on whether a "B" entry was
                // appended.
                hasData = false;
                for (SaaSCouponPluInfo pluInfo : couponItem.CouponPluInfoList) {
                    if ("B".equals(pluInfo.PluType)) {
                        codeBuf.append(pluInfo.PluNo);
                        codeBuf.append("、");
                        hasData = true;
                    }
                }
                if (hasData) {
                    codeBuf.delete(codeBuf.length() - 1, codeBuf.length());
                }
            }
            cpTypeDescView.setText(codeBuf.toString());
        } else {
            cpTypeView.setText(getString(R.string.coupon_type_unknown));
            cpTypeDescView.setText(StringUtils.emptyString());
        }
        //有效期
        startEndDateView.setText(couponItem.StartEndDateDesc);
        //可用时间
        limitTimeView.setText(couponItem.CpLmtTimeDesc);
        //适用分类
        limitCatView.setText(couponItem.CpLmtCatDesc);
        //限制商品
        limitWareView.setText(couponItem.CpLmtWareIdDesc);
        //备注
        boolean hasDatap = false;
        // Builds up to three remark lines in a fixed order: minimum spend, receive source, free
        // remark. hasDatap records whether a line has been written, so a newline goes only between
        // lines and never first; e.g. a minimum spend plus a remark gives two lines with one
        // newline.
        StringBuilder codeBuf = new StringBuilder();
        // A CpLmtAmt of zero or less means no minimum spend and adds no line.
        if (couponItem.CpLmtAmt > 0) {
            hasDatap = true;
            codeBuf.append(getString(R.string.man));
            codeBuf.append(NumberFormatUtil.formatNum(couponItem.CpLmtAmt, 2, true));
            codeBuf.append(getString(R.string.yuan_ke_yong));
        }
        if (!StringUtils.isNullOrTrimEmpty(couponItem.RcvSource)) {
            if (hasDatap) {
                codeBuf.append("\n");
            }
            hasDatap = true;
            codeBuf.append(getString(R.string.coupon_rcv_source));
            codeBuf.append(":");
            codeBuf.append(couponItem.RcvSource);
        }
        if (!StringUtils.isNullOrTrimEmpty(couponItem.CpRemark)) {
            if (hasDatap) {
                codeBuf.append("\n");
            }
            codeBuf.append(couponItem.CpRemark);
        }
        remarkView.setText(codeBuf.toString());
    }

    /**
     * 启动
     *
     * @param cpInfoJson 优惠券详情
     */
    public static void actionStartForResult(Context context,
                                            String cpInfoJson,

                                            int requestCode) {
        // The context must be an Activity because it is cast below to start for a result; any
        // other Context throws ClassCastException.
        Intent intent = new Intent(context, PopPaySaaSCouponActivity.class);
        intent.putExtra("cpInfoJson", cpInfoJson);
        ((Activity) context).startActivityForResult(intent, requestCode);
    }

    @Override
    protected boolean canClose() {
        // The base dialog is told the dialog may not close; the close button still works because
        // onCloseClick calls finish() directly.
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pop_pay_saas_coupon);
        readCpInfoFromIntent();
        cpNoView = (TextView) findViewById(R.id.tvCpNo);
        cpTypeView = (TextView) findViewById(R.id.tvCpType);
        cpTypeDescView = (TextView) findViewById(R.id.tvCpTypeDesc);
        startEndDateView = (TextView) findViewById(R.id.tvCouponStartEndDate);
        limitTimeView = (TextView) findViewById(R.id.tvCouponLimitTime);
        limitCatView = (TextView) findViewById(R.id.tvCouponLimitCat);
        limitWareView = (TextView) findViewById(R.id.tvCouponLimitWare);
        remarkView = (TextView) findViewById(R.id.tvCouponRemark);
        // Confirm is the only path that returns RESULT_OK.
        findViewById(R.id.tvConfirm).setOnClickListener(view -> PopPaySaaSCouponActivity.this.onConfirmClick(view));

        TextView tvTitle = findViewById(R.id.tvTitle);
        // The title shows the order's unpaid amount from the default PayFlowManager as "label:
        // amount".
        String daizhifu = String.format(Locale.getDefault(), "%s: %s", getString(R.string.daizhifu),
                PayFlowManager.getDefaultManager().getNotPaidAmountString());
        tvTitle.setText(daizhifu);
        findViewById(R.id.btnClose).setOnClickListener(view -> PopPaySaaSCouponActivity.this.onCloseClick(view));
        hideKeyboard();
        // Parsing runs after all views are bound because showCoupon writes to them; any exception
        // from parsing or display shows a failure notice and closes the dialog with no result set.
        try {
            SaaSCouponItem couponItem = JsonUtil.defaultInstance().fromJson(cpInfoJson, SaaSCouponItem.class);
            showCoupon(couponItem);
        } catch (Exception err) {
            showToastOrMsgBox(R.string.op_failed);
            finish();
            return;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void confirm() {
        setResultOk();
        finish();
    }
}
