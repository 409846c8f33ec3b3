package com.telvebex.fwyzl.activity.share;

import telvebex.model.system.ActionWith;
import telvebex.model.update.AppUpdateVersion;

/** Update permissions refused (automatic update or the user's choice): offer the update in the browser instead. */
class PermissionDeniedCallback implements ActionWith<Exception> {
    private final UpdateListener listener;
    private final BaseActivity hostActivity;
    private final AppUpdateVersion versionInfo;

    PermissionDeniedCallback(UpdateListener listener, BaseActivity hostActivity, AppUpdateVersion versionInfo) {
        this.listener = listener;
        this.hostActivity = hostActivity;
        this.versionInfo = versionInfo;
    }

    @Override
    public void doAction(Exception e) {
        new OpenBrowserCallback(listener, hostActivity).showUpdateInBrowser(versionInfo.Url);
    }
}
