package com.telvebex.fwyzl.activity.share;

import telvebex.model.system.Action;
import update.UpdateChecker;

/**
 * Update permissions granted: download the offered version, after the user chose to update
 * (userConfirmed) or without asking on an automatic update.
 */
class PermissionGrantedCallback implements Action {
    private final UpdateListener listener;
    private final boolean userConfirmed;

    PermissionGrantedCallback(UpdateListener listener, boolean userConfirmed) {
        this.listener = listener;
        this.userConfirmed = userConfirmed;
    }

    @Override
    public void doAction() {
        UpdateChecker checker = listener.navDrawer.updateChecker;
        checker.downloadFile(listener.hostActivity, checker.getVersionInfo(), userConfirmed);
    }
}
