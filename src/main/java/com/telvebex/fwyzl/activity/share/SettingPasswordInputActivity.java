/*
 * Shows one password input field for a setting and returns its text to the caller.
 * actionStartForResult passes the title, hint and starting value. onCreate fills in the hint and
 * the field and moves the cursor to the end. Both the toolbar arrow and back go through
 * confirmAndFinish, which stores the field's text under "val" with RESULT_OK. Leaving this way
 * returns the text whether or not it was edited.
 */
package com.telvebex.fwyzl.activity.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.telvebex.fwyzl.saas.R;
import com.telvebex.fwyzl.view.widget.CusClearPasswordEditText;

public class SettingPasswordInputActivity extends BaseActivity {

    private String navTitle;
    private String hintText;
    private String defaultVal;

    private TextView hintView;
    private CusClearPasswordEditText passwordInput;

    private void readIntentExtras() {
        Intent intent = getIntent();

        navTitle = intent.getStringExtra("navTitle");
        hintText = intent.getStringExtra("hintText");
        defaultVal = intent.getStringExtra("defaultVal");
    }

    private void confirmAndFinish() {
        setPasswordResult();
        finish();
    }

    /**
     * Reads through editor(), so an empty field gives an empty string rather than null.
     */
    private void setPasswordResult() {
        Intent intent = new Intent();
        String pswd = passwordInput.editor().getText().toString();
        intent.putExtra("val", pswd);
        setResult(RESULT_OK, intent);
    }

    public static void actionStartForResult(Context context, int requestCode, String title, String hintText, String defaultVal) {
        Intent intent = new Intent(context, SettingPasswordInputActivity.class);
        intent.putExtra("navTitle", title);
        intent.putExtra("hintText", hintText);
        intent.putExtra("defaultVal", defaultVal);
        ((Activity) context).startActivityForResult(intent, requestCode);
    }

    /**
     * Returns null if the result intent carries no "val" extra.
     */
    public static String getVal(Intent intent) {
        return intent.getStringExtra("val");
    }

    /**
     * The result is set and finish is called before this returns false to BaseActivity.
     */
    @Override
    protected boolean isBackAllowed() {
        confirmAndFinish();
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_setting_password_input);

        readIntentExtras();

        hintView = (TextView)findViewById(R.id.tvHint);

        passwordInput = (CusClearPasswordEditText) findViewById(R.id.editText);
        passwordInput.showPasswordButton(false);

        initToolbar(navTitle)
                .setNavigationOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        confirmAndFinish();
                    }
                });

        hintView.setText(hintText);
        // A null defaultVal shows as empty text. The cursor is moved to the end only after the
        // text is set.
        passwordInput.editor().setText(defaultVal);
        passwordInput.setCursorToEnd();
        passwordInput.editor().setFocusable(true);
    }
}
