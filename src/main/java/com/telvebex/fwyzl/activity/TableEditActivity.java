/*
 * Edits the current table's customer number under a chosen cashier and returns RESULT_OK once the
 * server accepts. The cashier starts as the logged-in user; when backEnabled is set, the cashier
 * field is read-only and a chooser button (request 1002) replaces the cashier id and password.
 * Confirm sends the cashier credentials, table number and typed customer number through editTable,
 * and editTableCallback closes the screen on success or keeps it open with the message on failure.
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

import telvebex.model.system.Action;

import model.ApiResult;

public class TableEditActivity extends BaseDialogTableManagerActivity {
	@Override
	protected boolean isBackAllowed() {
		setResult(RESULT_CANCELED, new Intent());
		finish();
		return false;
	}

	/**
	 * The context is cast to Activity, so it must be one; the request code is also sent as an
	 * extra.
	 */
	public static void actionStartForResult(Context context, String title, int requestCode) {
		Intent intent = new Intent(context, TableEditActivity.class);
		intent.putExtra("title", title);
		intent.putExtra("requestCode", requestCode);
		((Activity) context).startActivityForResult(intent, requestCode);
	}

	CusClearTitleEditText cusNoEditor;
	CusClearTitleEditText cashierEditor;
	TextView titleView;
	public void btnCancelClick() {
		setResult(RESULT_CANCELED, new Intent());
		finish();
	}
	private void submitEdit() {
		showLoading();
		// Uses the cashier id and password currently held, which are the login user's unless the
		// chooser replaced them.
		tablePresenter.editTable(backEnabled, getAppConfig().DogNo, getAppConfig().DogPwd,
				cashierId, cashierPass,
				application.getTableManager().getCurrTableNo(),
				cusNoEditor.editor().getText().toString());
	}
	public void btnChooseCashierClick() {
		// Matches onCreate, which hides the chooser button when backEnabled is false.
		if (backEnabled) {
			PopCashierChooseActivity.actionStartForResult(this, cashierId,
					1002);
		}
	}

	private void onCancelClick(View view) {
		btnCancelClick();
	}

	private void onConfirmClick(View view) {
		submitEdit();
	}

	private void onChooseCashierClick(View view) {
		btnChooseCashierClick();
	}

	private String title;
	private int requestCode;

	private void readIntentExtras() {
		Intent intent = getIntent();
		title = intent.getStringExtra("title");
		requestCode = intent.getIntExtra("requestCode", 0);
	}

	private String cashierName;
	private String cashierId;
	private String cashierPass;

	private void showCashier() {
		// Shows the cashier id, not the name, and selects it so that typing replaces it.
		cashierEditor.editor().setText(cashierId);
		cashierEditor.editor().selectAll();
	}

	@Override
	public void editTableCallback(boolean suc, String message, ApiResult resp) {
		// On failure the message shows for two seconds and the dialog stays open for another try.
		if (!suc) {
			hideLoading(message, 2000L);
			return;
		}
		hideLoading(message, 2000L, new Action() {
			@Override
			public void doAction() {
				// Result and finish run on the UI thread because the loading callback may not.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Intent intent = new Intent();
						setResult(RESULT_OK, intent);
						finish();
					}
				});
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 1002) {
			if (resultCode == RESULT_OK) {
				// All three values are replaced together so the id and password sent by submitEdit
				// stay a matching pair.
				cashierName = PopCashierChooseActivity.getCashierName(data);
				cashierId = PopCashierChooseActivity.getCashierId(data);
				cashierPass = PopCashierChooseActivity.getCashierPass(data);
				showCashier();
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Shares its layout with the open-table screen, and the view ids below come from that
		// layout.
		setContentView(R.layout.activity_table_open);
		readIntentExtras();
		initTablePresenter();
		cusNoEditor = (CusClearTitleEditText) findViewById(R.id.editCusNo);
		cashierEditor = (CusClearTitleEditText) findViewById(R.id.edtCashier);
		titleView = (TextView) findViewById(R.id.tvTitle);
		findViewById(R.id.btnCancel).setOnClickListener(v -> onCancelClick(v));
		findViewById(R.id.btnConfirm).setOnClickListener(v -> onConfirmClick(v));
		Button btnChooseCashier = (Button) findViewById(R.id.btnChooseCashier);
		btnChooseCashier.setOnClickListener(v -> onChooseCashierClick(v));
		// When backEnabled, the cashier may only be changed through the chooser; otherwise the
		// field stays editable and the button is hidden.
		if (backEnabled) {
			cashierEditor.setReadOnly(true);
			btnChooseCashier.setVisibility(View.VISIBLE);
		} else {
			btnChooseCashier.setVisibility(View.GONE);
		}
		titleView.setText(title);
		cusNoEditor.requestFocus();
		// Defaults the cashier to the logged-in user so confirming straight away edits under the
		// current login.
		cashierName = getFWYZLApplication().getLoginUser().getAccount();
		cashierId = getFWYZLApplication().getLoginUser().getAccount();
		cashierPass = getFWYZLApplication().getLoginUser().getPassword();
		showCashier();
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases the table presenter after the base class's own teardown.
		releaseTablePresenter();
	}
}
