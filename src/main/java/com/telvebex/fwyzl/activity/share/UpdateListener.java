/*
 * Turns UpdateChecker's callbacks into UI on the host activity for a version check started from
 * NavDrawer. A check shows a loading state and hides it on success or failure. If the server
 * version code is higher than the current one, it posts a prompt on the UI thread. The prompt
 * either shows a dialog whose button opens the browser or requests update permissions, or, for an
 * auto update without the browser, goes straight to the permission request. Download progress
 * updates the loading message, and a finished download is installed through the UpdateChecker held
 * by navDrawer.
 */
package com.telvebex.fwyzl.activity.share;

import android.content.DialogInterface;

import com.telvebex.fwyzl.saas.R;

import java.io.File;

import browser.BrowserUtils;
import telvebex.model.update.AppUpdateVersion;

import channel.ClientReporter;

import update.UpdateChecker;

class UpdateListener implements UpdateChecker.Callback {
    final NavDrawer navDrawer;
    final BaseActivity hostActivity;

    UpdateListener(NavDrawer navDrawer, BaseActivity hostActivity) {
        this.navDrawer = navDrawer;
        this.hostActivity = hostActivity;
    }

    @Override
    public void onBeforeCheckingInfo() {
        hostActivity.showDftLoading(R.string.update_checking);
    }

    @Override
    public void onBeforeDownloadAppFile(boolean autoUpdate, AppUpdateVersion versionInfo) {
        // The loader is shown for manual checks or browser updates, and a silent auto update
        // without the browser shows nothing. The progress branch in onDownloadingAppFile uses the
        // same condition, so messages only go to a visible loader.
        if (!autoUpdate || versionInfo.openBrowser())
            hostActivity.showLoading();
    }

    @Override
    public void onCheckingUpdateInfoFailed(String error) {
        hostActivity.hideLoading(error);
    }

    @Override
    public void onCheckAppUpdateInfoSuccess(boolean hasNewVer, boolean autoUpdate, final AppUpdateVersion versionInfo, int currVerCode) {
        hostActivity.hideLoading();
        if (!hasNewVer)
            hostActivity.showLongToast(hostActivity.getString(R.string.no_new_version));
        else {
            if (versionInfo == null)
                hostActivity.showLongToast(hostActivity.getString(R.string.no_new_version));
            else {
                if (currVerCode >= versionInfo.CurrVerCode)
                    hostActivity.showLongToast(hostActivity.getString(R.string.no_new_version));
                else {
                    // runOnUiThread keeps the dialog and the permission request on the main
                    // thread, whichever thread delivered the callback.
                    hostActivity.runOnUiThread(() -> showUpdatePrompt(hostActivity, versionInfo, autoUpdate));
                }
            }
        }
    }

    @Override
    public void onDownloadingAppFile(
            boolean downloadEnd,
            boolean downloadSuccess,
            String showMsg,
            String error,
            final File apkFile,
            final boolean autoUpdate,
            final AppUpdateVersion versionInfo) {
        // A finished, successful auto-update download asks for confirmation before installing,
        // while a manual one installs at once. A failed download hides the loader and shows the
        // error text.
        if (downloadEnd) {
            if (downloadSuccess) {
                hostActivity.hideLoading();
                if (autoUpdate) {
                    hostActivity.showAlertDialog(hostActivity, versionInfo.Title, versionInfo.Content, hostActivity.getString(R.string.update_now), null, (dialog, which) -> installNow(dialog, which), null, false, false);
                } else {
                    navDrawer.updateChecker.install();
                }
            } else {
                hostActivity.hideLoading(error);
            }
        } else {
            if (!autoUpdate || versionInfo.openBrowser()) {
                hostActivity.setLoadingMessage(showMsg);
            }
        }
    }

    private void installNow(DialogInterface dialog, int which) {
        navDrawer.updateChecker.install();
    }

    private void showUpdatePrompt(BaseActivity hostActivity, AppUpdateVersion versionInfo, boolean autoUpdate) {
        // When this condition holds, only an information dialog without a click handler is shown,
        // and the method returns without downloading or opening the browser.
        if (401 == ClientReporter.STATUS_CODE_1 || 401 == ClientReporter.STATUS_CODE_2 || 401 == ClientReporter.STATUS_CODE_3) {
            hostActivity.showAlertDialog(hostActivity, versionInfo.Title, versionInfo.Content,
                    hostActivity.getString(R.string.update_in_store), versionInfo.forceUpdate() ? null : hostActivity.getString(R.string.update_later), null, null, false, false);
            return;
        }
        if (autoUpdate && !versionInfo.openBrowser()) {
            // PermissionGrantedCallback gets false here and true on the dialog path, and the
            // denied callback is the same on both paths.
            hostActivity.checkPermissionByXX(UpdateChecker.getUpdatePermissions(), hostActivity, new PermissionGrantedCallback(this, false), new PermissionDeniedCallback(this, hostActivity, versionInfo));
        } else {
            hostActivity.showAlertDialog(hostActivity, versionInfo.Title, versionInfo.Content,
                    hostActivity.getString(R.string.update_now), versionInfo.forceUpdate() ? null : hostActivity.getString(R.string.update_later),
                    (dialog, which) -> handleUpdateClick(versionInfo, hostActivity, dialog, which), null, false, false);
        }
    }

    private void handleUpdateClick(AppUpdateVersion versionInfo, BaseActivity hostActivity, DialogInterface dialog, int which) {
        if (versionInfo.openBrowser()) {
            BrowserUtils.openBrowser(hostActivity, versionInfo.Url, hostActivity.getString(R.string.open_browser_update), new OpenBrowserCallback(this, hostActivity));
        } else {
            hostActivity.checkPermissionByXX(UpdateChecker.getUpdatePermissions(), hostActivity, new PermissionGrantedCallback(this, true), new PermissionDeniedCallback(this, hostActivity, versionInfo));
        }
    }
}
