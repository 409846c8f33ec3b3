package com.telvebex.fwyzl.activity.share;

import app.cashier.TablePresenter;
import contract.PayDeskCallback;

/**
 * Base of the dialogs that work on a table. The desk commands go through tablePresenter and answer through the
 * PayDeskCallback methods that a subclass overrides.
 */
public class BaseDialogTableManagerActivity extends BaseDialogActivity implements PayDeskCallback {
    protected TablePresenter tablePresenter;

    protected void initTablePresenter() {
        if (tablePresenter == null)
            tablePresenter = new TablePresenter(this, this);
    }

    /** Cancels the presenter's pending commands. */
    protected void releaseTablePresenter() {
        if (tablePresenter != null) {
            tablePresenter.onDestroy();
            tablePresenter = null;
        }
    }
}
