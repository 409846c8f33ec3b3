/*
 * Generic single-field text prompt: the caller supplies a title, a hint shown above the field and
 * a starting value, and gets back whatever is in the field when the screen closes.
 * actionStartForResult writes the extras that readExtras reads in onCreate, and getVal reads the
 * single "val" extra from the returned intent. The toolbar button and back both run saveAndFinish,
 * which sets RESULT_OK, hides the keyboard and finishes.
 */
package com.telvebex.fwyzl.activity.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.telvebex.fwyzl.saas.R;
import com.telvebex.fwyzl.view.widget.CusClearEditText;

public class SettingTextInputActivity extends BaseActivity {

	private String title;
	private String hintText;
	private String defaultValue;
	private TextView hintView;
	private CusClearEditText inputEditText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting_text_input);
		// Runs before the views are filled, because hintText and defaultValue come from it.
		readExtras();

		hintView = (TextView) findViewById(R.id.tvHint);
		inputEditText = (CusClearEditText) findViewById(R.id.editText);
		initToolbar(title).setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				saveAndFinish();
			}

		});

		hintView.setText(hintText);
		inputEditText.editor().setText(defaultValue);
		// Called after setText so it applies to the prefilled value.
		inputEditText.setCursorToEnd();
		inputEditText.editor().setFocusable(true);
	}

	private void readExtras() {
		Intent intent = getIntent();
		title = intent.getStringExtra("navTitle");
		hintText = intent.getStringExtra("hintText");
		defaultValue = intent.getStringExtra("defaultVal");
	}

	// Back always returns the entered text to the caller.
	@Override
	protected boolean isBackAllowed() {
		saveAndFinish();
		return false;
	}

	private void saveAndFinish() {
		buildResult();
		// The keyboard is hidden before finish so it does not stay open when this screen closes.
		hideKeyboard();
		finish();
	}

	private void buildResult() {
		Intent intent = new Intent();
		// Unlike the account screen, the text is not trimmed; leading and trailing spaces are
		// returned as typed.
		intent.putExtra("val", inputEditText.editor().getText().toString());
		setResult(Activity.RESULT_OK, intent);
	}

	/**
	 * The context is cast to Activity, so the caller must be an Activity; it reads the answer with
	 * getVal.
	 */
	public static void actionStartForResult(Context context, int requestCode, String navTitle, String hintText, String defaultVal) {
		Intent intent = new Intent(context, SettingTextInputActivity.class);
		intent.putExtra("navTitle", navTitle);
		intent.putExtra("hintText", hintText);
		intent.putExtra("defaultVal", defaultVal);
		((Activity)context).startActivityForResult(intent, requestCode);
	}

	public static String getVal(Intent data) {
		return data.getStringExtra("val");
	}
}
