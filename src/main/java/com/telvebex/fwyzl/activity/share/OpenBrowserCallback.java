/*
 * Shows the update-error alert in two ways. showUpdateInBrowser offers an update-now button that
 * opens the browser at the given url and passes this object to BrowserUtils.openBrowser as its
 * callback. doAction shows the same message with only an OK button, so it offers no further
 * browser attempt.
 */
package com.telvebex.fwyzl.activity.share;

import com.telvebex.fwyzl.saas.R;

import browser.BrowserUtils;
import telvebex.model.system.Action;

/** The browser could not be opened for an update: tell the user to update in the browser. */
class OpenBrowserCallback implements Action {
    private final UpdateListener listener;
    private final BaseActivity hostActivity;

    OpenBrowserCallback(UpdateListener listener, BaseActivity hostActivity) {
        this.listener = listener;
        this.hostActivity = hostActivity;
    }

    @Override
    public void doAction() {
        hostActivity.showAlertDialog(hostActivity, hostActivity.getString(R.string.update_err),
                hostActivity.getString(R.string.update_in_browser), hostActivity.getString(R.string.ok), null,
                null, null, false, false);
    }

    void showUpdateInBrowser(String url) {
        // The click listener captures url, so each call opens its own address.
        hostActivity.showAlertDialog(hostActivity, hostActivity.getString(R.string.update_err),
                hostActivity.getString(R.string.update_in_browser), hostActivity.getString(R.string.update_now), null,
                (dialog, which) -> BrowserUtils.openBrowser(hostActivity, url,
                        hostActivity.getString(R.string.open_browser_update), this), null, false, false);
    }
}
