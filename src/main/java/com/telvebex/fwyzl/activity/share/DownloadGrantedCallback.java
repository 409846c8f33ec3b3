package com.telvebex.fwyzl.activity.share;

import telvebex.model.system.Action;
import update.UpdateChecker;

/** Update permissions granted after the user chose to update: download and install. */
class DownloadGrantedCallback implements Action {
    private final UpdateListener listener;

    DownloadGrantedCallback(UpdateListener listener) {
        this.listener = listener;
    }

    @Override
    public void doAction() {
        UpdateChecker checker = listener.navDrawer.updateChecker;
        checker.downloadFile(listener.hostActivity, checker.getVersionInfo(), true);
    }
}
