/*
 * Receives the update checker's callbacks for the login screen and turns them into loading
 * indicators and dialogs. When a check returns a version, showUpdateDialog drops it unless its
 * code is newer and its UpdateList pattern admits dogNo. Otherwise it points to an app store,
 * starts a permission-checked download, or asks the user first. Download results arrive in
 * onDownloadingAppFile, which installs either directly or after a confirm dialog. All UI work goes
 * through the LoginActivity passed in, and the checker is reached through its getUpdateChecker.
 */
package com.telvebex.fwyzl.activity;

import android.content.Context;
import android.content.DialogInterface;

import com.telvebex.fwyzl.saas.R;

import java.io.File;
import java.util.regex.Pattern;

import telvebex.model.system.Action;
import telvebex.model.system.ActionWith;
import telvebex.model.update.AppUpdateVersion;

import browser.BrowserUtils;

import channel.ClientReporter;

import update.UpdateChecker;

import util.StringUtils;

/**
 * Keeps the dogNo and appContext given at creation and uses them for every later callback.
 */
final class UpdateCheckListener implements UpdateChecker.UpdateCallback {
    private final LoginActivity loginActivity;
    private final String dogNo;
    private final Context appContext;

    public UpdateCheckListener(LoginActivity loginActivity, String dogNo, Context appContext) {
        this.loginActivity = loginActivity;
        this.dogNo = dogNo;
        this.appContext = appContext;
    }

    @Override
    public void onBeforeCheckingInfo() {
        loginActivity.showDftLoading(R.string.update_checking);
    }

    /**
     * Always hides the checking indicator first. It returns quietly when the check failed or gave
     * no version; otherwise it shows the dialog on the UI thread and passes the checking flag
     * through.
     */
    @Override
    public void onCheckAppUpdateInfoSuccess(boolean checkingInfoSucc,
                                            boolean checking,
                                            final AppUpdateVersion appUpdateVersion,
                                            final int verCode) {
        loginActivity.hideLoading();
        if (!checkingInfoSucc) {
            return;
        }
        if (appUpdateVersion == null) {
            return;
        }
        loginActivity.runOnUiThread(
                () -> showUpdateDialog(appUpdateVersion, verCode, dogNo, appContext, checking)
        );
    }

    @Override
    public void onCheckingUpdateInfoFailed(String failedInfo) {
        loginActivity.hideLoading(failedInfo);
    }

    /**
     * Shows the loading in every case except checking mode with openBrowser false.
     */
    @Override
    public void onBeforeDownloadAppFile(boolean checkingInfo, AppUpdateVersion appUpdateVersion) {
        if (checkingInfo && !appUpdateVersion.openBrowser()) {
            return;
        }
        loginActivity.showLoading();
    }

    @Override
    public void onDownloadingAppFile(boolean success,
                                     boolean execOnUIThread,
                                     String msg,
                                     String errMsg,
                                     File downloadApkFile,
                                     boolean checkingInfo,
                                     AppUpdateVersion appUpdateVersion) {
        // When success is false, msg replaces the loading text under the same condition
        // onBeforeDownloadAppFile used to show the loading.
        if (!success) {
            if (!checkingInfo || appUpdateVersion.openBrowser()) {
                loginActivity.setLoadingMessage(msg);
            }
            return;
        }
        // A success with execOnUIThread false ends the loading with errMsg and installs nothing.
        if (!execOnUIThread) {
            loginActivity.hideLoading(errMsg);
            return;
        }
        loginActivity.hideLoading();
        // In checking mode the user confirms before the install; otherwise the install starts at
        // once.
        if (checkingInfo) {
            loginActivity.showAlertDialog(
                    appContext,
                    appUpdateVersion.Title,
                    appUpdateVersion.Content,
                    loginActivity.getString(R.string.update_now),
                    null,
                    (dialog, which) -> {
                        loginActivity.getUpdateChecker().install();
                    },
                    null,
                    false,
                    false);
        } else {
            loginActivity.getUpdateChecker().install();
        }
    }

    private void showUpdateDialog(final AppUpdateVersion appUpdateVersion, final int verCode,
                                  String dogNo, final Context appContext, final boolean checking) {
        // For example, a server VerCode of 12 against a verCode of 12 counts as no update and
        // deletes any downloaded file; only a strictly higher code goes on.
        if (appUpdateVersion.VerCode <= verCode) {
            loginActivity.getUpdateChecker().deleteDownloadApkFile();
            return;
        }

        boolean allowedUpdate = true;
        // When both are non-blank, UpdateList is a regular expression that must match the whole
        // dogNo; for example, "AB.*" admits "AB12" but not "XAB12". An invalid pattern throws, is
        // ignored, and leaves the update allowed.
        if (!StringUtils.isNullOrTrimEmpty(appUpdateVersion.UpdateList)
                && !StringUtils.isNullOrTrimEmpty(dogNo)) {
            try {
                allowedUpdate = Pattern.matches(appUpdateVersion.UpdateList, dogNo);
            } catch (Exception ignore) {
            }
        }
        if (!allowedUpdate) {
            return;
        }

        //拉卡拉通道，提示去应用市场更新
        if (401 == ClientReporter.typeLakala) {
            // Both store branches show the same dialog with no click action, and a forced update
            // leaves out the later button.
            loginActivity.showAlertDialog(
                    appContext,
                    appUpdateVersion.Title,
                    appUpdateVersion.Content,
                    loginActivity.getString(R.string.update_in_store),
                    appUpdateVersion.forceUpdate() ? null : loginActivity.getString(R.string.update_later),
                    null,
                    null,
                    false,
                    false);
        } else if ((401 == ClientReporter.typeSunmi)
        || (401 == ClientReporter.typeImei)) {     //商米或IMEI通道，提示去应用市场更新
            loginActivity.showAlertDialog(
                    appContext,
                    appUpdateVersion.Title,
                    appUpdateVersion.Content,
                    loginActivity.getString(R.string.update_in_store),
                    appUpdateVersion.forceUpdate() ? null : loginActivity.getString(R.string.update_later),
                    null,
                    null,
                    false,
                    false);
        } else {
            // In checking mode with openBrowser false, the download starts after the permission
            // check without asking, and a permission failure falls back to the browser dialog;
            // otherwise the user is asked first.
            if (checking && !appUpdateVersion.openBrowser()) {
                this.loginActivity.checkPermissionByXX(
                        UpdateChecker.getUpdatePermissions(),
                        appContext,
                        new Action() {
                            @Override
                            public void doAction() {
                                loginActivity.getUpdateChecker().downloadFile(
                                        loginActivity,
                                        appUpdateVersion,
                                        false);
                            }
                        },
                        new ActionWith<Exception>() {
                            @Override
                            public void doAction(Exception e) {
                                loginActivity.showUpdateErrorDialog(appContext, appUpdateVersion);
                            }
                        });
            } else {
                loginActivity.showAlertDialog(appContext,
                        appUpdateVersion.Title,
                        appUpdateVersion.Content,
                        loginActivity.getString(R.string.update_now),
                        appUpdateVersion.forceUpdate() ?
                                null : loginActivity.getString(R.string.update_later),
                        (dialog, which) -> {
                            handleUpdateClick(appUpdateVersion, appContext, dialog, which);
                        },
                        null,
                        false,
                        false);
            }
        }
    }

    /**
     * Opens the browser when openBrowser is true, with showUpdateErrorDialog as its failure
     * action. Otherwise it downloads after the update permissions check, passing true where the
     * unprompted download in showUpdateDialog passes false.
     */
    private void handleUpdateClick(final AppUpdateVersion appUpdateVersion, Context appContext,
                                   DialogInterface dialog, int which) {
        if (appUpdateVersion.openBrowser()) {
            BrowserUtils.openBrowser(
                    appContext,
                    appUpdateVersion.Url,
                    loginActivity.getString(R.string.open_browser_update),
                    new Action() {
                        @Override
                        public void doAction() {
                            loginActivity.showUpdateErrorDialog(appContext, appUpdateVersion);
                        }
                    });
        } else {
            loginActivity.checkPermissionByXX(
                    UpdateChecker.getUpdatePermissions(),
                    appContext,
                    new Action() {
                        @Override
                        public void doAction() {
                            loginActivity.getUpdateChecker().downloadFile(
                                    loginActivity,
                                    appUpdateVersion,
                                    true);
                        }
                    },
                    new ActionWith<Exception>() {
                        @Override
                        public void doAction(Exception e) {
                            loginActivity.showUpdateErrorDialog(appContext, appUpdateVersion);
                        }
                    });
        }
    }
}
