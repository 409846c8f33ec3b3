/*
 * Runs a zero-amount payment screen. onCreate reads the extras, wires the confirm button and back
 * navigation, and then calls confirmPay at once, so submission starts without a tap. confirmPay
 * closes the screen once payStep is Finished; otherwise it makes a new outer flow number from the
 * store's dog number and calls submitPayZero.
 */
package com.telvebex.fwyzl.activity.pay;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.telvebex.fwyzl.saas.R;

import e1.TradeNoGenerator;

import f1.PayHelper;

import i1.PayEndInfo;

import util.StringUtils;

import java.util.Locale;

/**
 * 0元支付
 */

public class PayZeroActivity extends PayBaseActivity {

    public static void actionStart(Context activity, String cardNo, String mbName, String mbMobile, int amount, String uniqueFlowNo) {
        // The mobile number goes in the slot the member-card screen uses for the member ID, after
        // two empty strings.
        PayBaseActivity.startPayActivity(activity, cardNo,mbName, uniqueFlowNo,
                StringUtils.emptyString(),
                StringUtils.emptyString(),
                mbMobile,
                amount, PayZeroActivity.class);
    }

    @Override
    protected void parseIntent(Intent intent) {

    }

    @Override
    protected PayHelper createDataManager() {
        return null;
    }

    @Override
    protected void showErrorMessage(String message) {
        // The reason is appended in parentheses only when it is not blank; unlike the card screen,
        // no retry controls are revealed.
        String strMessage = StringUtils.isNullOrTrimEmpty(message)
                ? String.format(Locale.CHINA, "%s", getString(R.string.report_pay_finish_failed))
                : String.format(Locale.CHINA, "%s(%s)", getString(R.string.report_pay_finish_failed), message);
        showMessageBox(strMessage, true, true, 5);
    }

    @Override
    protected void handlePayResult(PayEndInfo payEndInfo) {

    }

    @Override
    protected void showPayMessage(String message) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay_zero);
        readIntentExtras();
        bindConfirmButton();
        initToolbar(title).setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (handleBackPress()) {
                    finish();
                }
            }
        });
        confirmPay();
    }

    protected void bindConfirmButton() {
        Button btnPayConfirm = findViewById(R.id.btnPayConfirm);
        btnPayConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmPay();
            }
        });
    }

    protected void confirmPay() {
        // After a finished payment, the confirm button only closes the screen, so it cannot cause
        // a second submission.
        if (payStep == PayStep.Finished) {
            canGoBack = true;
            this.finish();
            return;
        }
        // 直接提交
        outFlowNo = TradeNoGenerator.genTradeNo(application.getStoreInfo().getDogNo());
        submitPayZero();
    }
}
