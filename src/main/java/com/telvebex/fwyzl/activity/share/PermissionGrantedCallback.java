package com.telvebex.fwyzl.activity.share;

import telvebex.model.system.Action;
import update.UpdateChecker;

/** Update permissions granted on an automatic update: download the offered version without asking. */
class PermissionGrantedCallback implements Action {
    private final UpdateListener listener;

    PermissionGrantedCallback(UpdateListener listener) {
        this.listener = listener;
    }

    @Override
    public void doAction() {
        UpdateChecker checker = listener.navDrawer.updateChecker;
        checker.downloadFile(listener.hostActivity, checker.getVersionInfo(), false);
    }
}
