/*
 * Countdown tick callback for the card payment dialog's success screen. On each tick it rewrites
 * the confirm button as the close label followed by the remaining seconds in parentheses, for
 * example "label(3)".
 */
package com.telvebex.fwyzl.activity.pay;

import com.telvebex.fwyzl.saas.R;

import java.util.Locale;

import telvebex.model.system.IAction;

class CloseCountdownAction implements IAction.With1<Integer> {
    final PopPayCSWxCardActivity activity;

    CloseCountdownAction(PopPayCSWxCardActivity activity) {
        this.activity = activity;
    }

    @Override
    public void doAction(Integer second) {
        activity.confirmButton.setText(String.format(Locale.getDefault(),
                "%s(%d)", activity.getString(R.string.close), second));
    }
}
