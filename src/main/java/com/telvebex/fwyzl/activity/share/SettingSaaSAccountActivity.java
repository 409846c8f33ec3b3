/*
 * Shows an edit screen pre-filled with an account and a warehouse from the caller, and returns the
 * trimmed values as an OK result. actionStartForResult packs the title and defaults under the same
 * extra keys that readExtras reads in onCreate. The caller then reads the answer with getTAccount
 * and getWarehouse. Both the toolbar navigation button and back go through saveAndFinish, so both
 * exits return RESULT_OK with the current field text.
 */
package com.telvebex.fwyzl.activity.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;

import com.telvebex.fwyzl.saas.R;
import com.telvebex.fwyzl.view.widget.CusClearEditText;

public class SettingSaaSAccountActivity extends BaseActivity {

	private CusClearEditText accountEditText;
	private CusClearEditText warehouseEditText;
	private String defaultAccount;
	private String defaultWarehouse;
	private String title;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting_saas_account);
		// Must run before initToolbar and the setText calls below, since they use the title and
		// defaults it fills in; an extra the caller left out gives null.
		readExtras();

		initToolbar(title).setNavigationOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				saveAndFinish();
			}

		});

		accountEditText = (CusClearEditText) findViewById(R.id.editTAccount);
		accountEditText.editor().setText(defaultAccount);
		accountEditText.setCursorToEnd();
		accountEditText.editor().setFocusable(true);
		// Only the account field is limited to number input; the warehouse field keeps the
		// layout's input type.
		accountEditText.editor().setInputType(InputType.TYPE_CLASS_NUMBER);
		warehouseEditText = (CusClearEditText) findViewById(R.id.editWarehouse);
		warehouseEditText.editor().setText(defaultWarehouse);
	}

	private void readExtras() {
		Intent intent = getIntent();
		title = intent.getStringExtra("navTitle");
		defaultAccount = intent.getStringExtra("defaultTAccount");
		defaultWarehouse = intent.getStringExtra("defaultWarehouse");
	}

	// Back always returns the edited values to the caller.
	@Override
	protected boolean isBackAllowed() {
		saveAndFinish();
		// saveAndFinish has already set the result and called finish, so false is returned rather
		// than letting back be handled again.
		return false;
	}

	private void saveAndFinish() {
		// The result is set before finish so the caller receives it with the closing activity.
		buildResult();
		finish();
	}

	private void buildResult() {
		Intent intent = new Intent();
		// Both values are trimmed, so spaces typed around them never reach the caller; an empty
		// field yields an empty string, not null.
		intent.putExtra("tAccount", accountEditText.editor().getText().toString().trim());
		intent.putExtra("warehouse", warehouseEditText.editor().getText().toString().trim());
		setResult(Activity.RESULT_OK, intent);
	}

	/**
	 * The context is cast to Activity, so this must be called from an Activity; the keys written
	 * here are the ones readExtras reads.
	 */
	public static void actionStartForResult(Context context, int requestCode, String title, String defaultTAccount, String defaultWarehouse) {
		Intent intent = new Intent(context, SettingSaaSAccountActivity.class);
		intent.putExtra("navTitle", title);
		intent.putExtra("defaultTAccount", defaultTAccount);
		intent.putExtra("defaultWarehouse", defaultWarehouse);
		((Activity)context).startActivityForResult(intent, requestCode);
	}

	public static String getTAccount(Intent data) {
		return data.getStringExtra("tAccount");
	}

	public static String getWarehouse(Intent data) {
		return data.getStringExtra("warehouse");
	}
}
