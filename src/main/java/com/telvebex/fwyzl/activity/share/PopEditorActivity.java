/*
 * A single-field editor shown as a dialog and opened for a result. actionStartForResult packs the
 * title, hint, orgVal, displayVal, maxVal and keyboardType into the Intent, and onCreate reads
 * them back through readExtras before it configures the views. Confirm applies the optional
 * numeric cap; if the value passes, sendResult returns the typed text under "val" together with
 * the unchanged orgVal, and the caller reads "val" through getVal. Close finishes without setting
 * a result.
 */
package com.telvebex.fwyzl.activity.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.TextView;

import com.telvebex.fwyzl.saas.R;
import com.telvebex.fwyzl.view.widget.CusClearEditText;

import util.StringUtils;

public class PopEditorActivity extends BaseDialogActivity {

    private String title;
    private String hint;
    private String orgVal;
    private String displayVal;
    private String maxVal;
    private String keyboardType;

    private CusClearEditText editText;

    /**
     * Any extra the caller did not supply comes back as null, so every later use checks for blank
     * or tolerates null. This must run before onCreate touches the views.
     */
    private void readExtras() {

        final Intent intent = getIntent();

        title = intent.getStringExtra("title");
        hint = intent.getStringExtra("hint");
        orgVal = intent.getStringExtra("orgVal");
        displayVal = intent.getStringExtra("displayVal");
        maxVal = intent.getStringExtra("maxVal");
        keyboardType = intent.getStringExtra("keyboardType");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pop_editor);

        readExtras();

        editText = findViewById(R.id.editText);
        // A blank or null hint is skipped, so the layout's own hint stays in place.
        if (!StringUtils.isNullOrTrimEmpty(hint)) {
            editText.editor().setHint(hint);
        }
        ((TextView) findViewById(R.id.tvTitle)).setText(title);

        findViewById(R.id.btnClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        findViewById(R.id.btnConfirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Both sides are parsed with a fallback of 0, so non-numeric text counts as 0. For
                // example, with maxVal "10" and input "12.5", 12.5 > 10, so the field is reset to
                // "10", a warning is shown and the dialog stays open. The user must press confirm
                // again.
                if (!StringUtils.isNullOrTrimEmpty(maxVal)) {

                    double maxValNum = StringUtils.parseToDouble(maxVal, 0);
                    double currentValNum = StringUtils.parseToDouble(editText.editor().getText().toString(), 0);

                    if (currentValNum > maxValNum) {

                        editText.editor().setText(maxVal);
                        showToastOrMsgBox(R.string.warn_max_val);

                        return;
                    }
                }

                sendResult();
                finish();
            }
        });

        editText.editor().setText(displayVal);

        // Only the exact strings "int", "string" and "numberic" change the input type. Null or any
        // other value keeps the type set in the layout.
        if ("int".equals(keyboardType)) {
            editText.editor().setInputType(InputType.TYPE_CLASS_NUMBER);
        }
        else if ("string".equals(keyboardType)) {
            editText.editor().setInputType(InputType.TYPE_CLASS_TEXT);
        }
        else if ("numberic".equals(keyboardType)) {
            editText.editor().setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        }

        // Selecting the prefilled text lets the first keystroke replace it.
        editText.requestFocus();
        editText.editor().selectAll();
    }

    /**
     * orgVal is echoed back unchanged, so the caller receives both the starting value and the
     * edited value "val".
     */
    private void sendResult() {

        final Intent intent = new Intent();

        intent.putExtra("orgVal", orgVal);
        intent.putExtra("val", editText.editor().getText().toString());

        setResult(RESULT_OK, intent);
    }

    public static void actionStartForResult(Context context, String title, String orgVal, String displayVal,
            String maxVal, String keyboardType, int requestCode) {

        // Passes a null hint, so the layout's default hint is used.
        actionStartForResult(context, title, null, orgVal, displayVal, maxVal, keyboardType, requestCode);
    }

    public static void actionStartForResult(Context context, String title, String hint, String orgVal,
            String displayVal, String maxVal, String keyboardType, int requestCode) {

        // The context is cast to Activity, so it must be one for startActivityForResult to work.
        final Intent intent = new Intent(context, PopEditorActivity.class);

        intent.putExtra("title", title);
        intent.putExtra("hint", hint);
        intent.putExtra("orgVal", orgVal);
        intent.putExtra("displayVal", displayVal);
        intent.putExtra("maxVal", maxVal);
        intent.putExtra("keyboardType", keyboardType);

        ((Activity) context).startActivityForResult(intent, requestCode);
    }

    /**
     * Reads the "val" extra that sendResult put into the result Intent.
     */
    public static String getVal(Intent intent) {
        return intent.getStringExtra("val");
    }
}
