/*
 * Countdown tick callback for the barcode payment dialog. While seconds remain, it shows the
 * querying label with the count and sends one automatic, non-manual payment status query for the
 * captured flow number.
 */
package com.telvebex.fwyzl.activity.pay;

import com.telvebex.fwyzl.saas.R;

import java.util.Locale;

import telvebex.model.system.IAction;

class QueryCountdownAction implements IAction.With1<Integer> {
    final PopPayBarcodeActivity activity;
    final String flowNo;

    QueryCountdownAction(PopPayBarcodeActivity activity, String flowNo) {
        this.activity = activity;
        this.flowNo = flowNo;
    }

    @Override
    public void doAction(Integer second) {
        // A tick of zero or less updates nothing and sends no query.
        if (second > 0) {
            PopPayBarcodeActivity.getQueryCounterView(activity).setText(
                    String.format(Locale.getDefault(), "%s(%d)",
                            activity.getString(R.string.pay_querying_s), second));
            this.activity.queryPayStatus(this.flowNo, false);
        }
    }
}
