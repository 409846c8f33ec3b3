/*
 * Collects a customer count and a cashier for the current table. It then either opens the table on
 * the server or, in an order flow with new-style opening support, hands the values straight back
 * to the caller. confirmOpen checks the count and calls tablePresenter.openTable, and
 * openTableCallback closes the dialog with RESULT_OK. For request codes 141 and 142, a failed open
 * instead triggers a getTableInfo check, which counts an already open table as success. The
 * cashier starts as the logged-in user and can be changed through PopCashierChooseActivity when
 * backEnabled is set; callers read the result with getCusNo and getWaiterId.
 */
package com.telvebex.fwyzl.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.telvebex.fwyzl.activity.share.BaseDialogTableManagerActivity;
import com.telvebex.fwyzl.activity.share.PopCashierChooseActivity;
import com.telvebex.fwyzl.saas.R;
import com.telvebex.fwyzl.view.widget.CusClearTitleEditText;

import java.util.List;
import java.util.Locale;

import telvebex.model.system.Action;

import model.ApiResult;
import model.TableInfo;

import util.StringUtils;

public class TableOpenActivity extends BaseDialogTableManagerActivity {

    private String title;
    private String cusNum;
    private boolean forOrder;
    /**
     * Copy of the caller's request code, passed as an extra because a started activity cannot
     * otherwise read it. openTableCallback uses it to decide whether a failure falls back to a
     * table-info check.
     */
    private int requestCode;

    TextView titleView;
    CusClearTitleEditText cusNoEditor;
    CusClearTitleEditText cashierEditor;
    /**
     * cashierId and cashierPass are the credentials sent to openTable. They start as the login
     * user's and are replaced when a cashier is chosen.
     */
    private String cashierId;
    private String cashierPass;
    private String cashierName;

    /**
     * The same request code is stored as an extra and used to start the activity, so the two
     * always agree. The caller must be an Activity.
     */
    public static void actionStartForResult(Context c, String title, boolean forOrder, int requestCode) {
        Intent intent = new Intent(c, TableOpenActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("forOrder", forOrder);
        intent.putExtra("requestCode", requestCode);
        ((Activity) c).startActivityForResult(intent, requestCode);
    }

    /**
     * Queries the given table's info with an empty first argument; getTableInfoCallback decides
     * the dialog's result from the answer.
     */
    private void fetchTableInfo(String gNo, String cusNum) {
        tablePresenter.getTableInfo(backEnabled,
                getAppConfig().DogNo,
                getAppConfig().DogPwd,
                getFWYZLApplication().getLoginUser().getAccount(),
                getFWYZLApplication().getLoginUser().getPassword(),
                StringUtils.emptyString(),
                gNo);
    }

    private void readIntentExtras() {
        Intent intent = getIntent();
        title = intent.getStringExtra("title");
        forOrder = intent.getBooleanExtra("forOrder", false);
        requestCode = intent.getIntExtra("requestCode", 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_table_open);

        readIntentExtras();

        cusNoEditor = (CusClearTitleEditText) findViewById(R.id.editCusNo);
        cashierEditor = (CusClearTitleEditText) findViewById(R.id.edtCashier);

        titleView = (TextView) findViewById(R.id.tvTitle);

        initTablePresenter();

        findViewById(R.id.btnCancel).setOnClickListener(v -> onCancelClick(v));
        findViewById(R.id.btnConfirm).setOnClickListener(v -> onConfirmClick(v));
        Button btn = (Button) findViewById(R.id.btnChooseCashier);
        btn.setOnClickListener(v -> onChooseCashierClick(v));

        // With backEnabled, the cashier field can be changed only through the chooser button;
        // without it the button is hidden.
        if (backEnabled) {
            cashierEditor.setReadOnly(true);
            btn.setVisibility(View.VISIBLE);
        } else {
            btn.setVisibility(View.GONE);
        }

        titleView.setText(title);
        cusNoEditor.requestFocus();
        // Uses the login account as both the cashier name and the cashier id.
        cashierName = getFWYZLApplication().getLoginUser().getAccount();
        cashierId = getFWYZLApplication().getLoginUser().getAccount();
        cashierPass = getFWYZLApplication().getLoginUser().getPassword();
        showCashierId();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        releaseTablePresenter();
    }

    private void onCancelClick(View v) {
        btnCancelClick();
    }

    private void onConfirmClick(View v) {
        confirmOpen();
    }

    private void onChooseCashierClick(View v) {
        btnChooseCashierClick();
    }

    // Closes the dialog as cancelled.
    @Override
    protected boolean isBackAllowed() {
        setResult(RESULT_CANCELED, new Intent());
        finish();
        return false;
    }

    private void confirmOpen() {
        // Kept in a field because getTableInfoCallback later returns it.
        cusNum = cusNoEditor.editor().getText().toString();

        // When the config forces a customer count, the text must parse to at least 1. "2" passes;
        // blank text, "0.5", or non-numeric text (parsed to the default 0.0) shows the tip and
        // stops.
        if (getAppConfig().ForceInputCustomNumWhenOpenDesk) {
            if (StringUtils.isNullOrTrimEmpty(cusNum)) {
                showLongOrShortToast(getString(R.string.tb_open_force_input_cus_num_tip));
                return;
            } else {
                double count = StringUtils.parseToDouble(cusNum, 0.0);
                if (count < 1) {
                    showLongOrShortToast(getString(R.string.tb_open_force_input_cus_num_tip));
                    return;
                }
            }
        }

        // For an order flow with new-style opening support, no server call is made: the typed
        // count and the cashier id go straight back to the caller.
        if (forOrder && ApiResult.supportNewKaiTai()) {
            putResult(cusNum);
            finish();
            return;
        }

        showLoading();
        // Sends the chosen cashier's credentials, which may differ from the logged-in user's; the
        // result arrives in openTableCallback.
        tablePresenter.openTable(backEnabled,
                cashierId,
                cashierPass,
                getAppConfig().DogNo,
                getAppConfig().DogPwd,
                application.getTableManager().getCurrTableNo(),
                cusNum);
    }

    /**
     * These extra keys must match getCusNo, getWaiterId and OpenTableSuccessAction.
     */
    private void putResult(String cusNum) {
        Intent data = new Intent();
        data.putExtra("cusNo", cusNum);
        data.putExtra("waiterId", cashierId);
        setResult(RESULT_OK, data);
    }

    private void showCashierId() {
        cashierEditor.editor().setText(cashierId);
    }

    /**
     * Static readers for the caller's result Intent. Both return null when the dialog closed
     * without these extras, as on cancel.
     */
    public static String getCusNo(Intent intent) {
        return intent.getStringExtra("cusNo");
    }

    public static String getWaiterId(Intent intent) {
        return intent.getStringExtra("waiterId");
    }

    public void btnCancelClick() {
        setResult(RESULT_CANCELED, new Intent());
        finish();
    }

    public void btnChooseCashierClick() {
        if (backEnabled) {
            PopCashierChooseActivity.actionStartForResult(TableOpenActivity.this, cashierId, 1002);
        }
    }

    @Override
    public void getTableInfoCallback(boolean success, String msg, ApiResult result, List<TableInfo> tables) {
        // A failure with no result only shows the message and keeps the dialog open; any other
        // failure closes it as cancelled. On success the dialog closes with RESULT_OK only if the
        // first returned table is open, carrying the count typed in confirmOpen. A null or empty
        // list, or a closed table, cancels.
        hideLoading();

        if (!success) {
            if (result == null) {
                showToastOrMsgBox(msg);
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Intent data = new Intent();
                        setResult(RESULT_CANCELED, data);
                        finish();
                    }
                });
            }
        } else {
            if (tables != null && !tables.isEmpty() && tables.get(0).isOpen()) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        putResult(cusNum);
                        finish();
                    }
                });
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Intent data = new Intent();
                        setResult(RESULT_CANCELED, data);
                        finish();
                    }
                });
            }
        }
    }

    @Override
    public void openTableCallback(boolean success, String msg, String cusNo, ApiResult result) {
        if (!success) {
            // With no ApiResult, the op_failed text is shown with msg in brackets after it for
            // 2000 ms.
            if (result == null)
                hideLoading(String.format(Locale.CHINA, "%s(%s)", getString(R.string.op_failed), msg), 2000L);
            else {
                // For request codes 141 and 142 a failed open is not reported directly.
                // fetchTableInfo asks whether the table is already open, and getTableInfoCallback
                // hides the loading view and sets the result.
                if (requestCode == 141 || requestCode == 142) {
                    fetchTableInfo(application.getTableManager().getCurrTableNo(), cusNo);
                } else {
                    hideLoading(msg, 2000L);
                }
            }
        } else {
            // Success waits only 500 ms before closing. It returns the customer number from the
            // server callback rather than the typed text.
            hideLoading(msg, 500L, new OpenTableSuccessAction(cusNo));
        }
    }

    /**
     * Deferred success step handed to hideLoading. It carries the callback's customer number,
     * reads cashierId when it runs, and finishes on the UI thread.
     */
    private class OpenTableSuccessAction implements Action {
        private String cusNum;

        public OpenTableSuccessAction(String cusNum) {
            this.cusNum = cusNum;
        }

        @Override
        public void doAction() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Intent data = new Intent();
                    data.putExtra("cusNo", cusNum);
                    data.putExtra("waiterId", cashierId);
                    setResult(RESULT_OK, data);
                    finish();
                }
            });
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the cashier chooser's result (request code 1002, the code btnChooseCashierClick
        // starts it with) is applied. A cancelled choice keeps the previous cashier.
        if (requestCode == 1002 && resultCode == RESULT_OK) {
            cashierName = PopCashierChooseActivity.getCashierName(data);
            cashierId = PopCashierChooseActivity.getCashierId(data);
            cashierPass = PopCashierChooseActivity.getCashierPass(data);
            showCashierId();
        }
    }
}
