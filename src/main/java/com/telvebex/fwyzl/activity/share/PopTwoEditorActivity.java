/*
 * Shows a dialog that edits two values at once and returns both to the caller. The caller passes a
 * title and, for each field, a hint, original value, displayed value, maximum and keyboard type as
 * extras. onCreate reads these, then fills and configures both fields. Confirm checks each field
 * against its maximum when one was given, and either clamps that field and warns or sets the
 * result and finishes. Close finishes without setting any result.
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

public class PopTwoEditorActivity
        extends BaseDialogActivity {
    private CusClearEditText editText;
    private CusClearEditText secondEditText;
    /**
     * Returned unchanged in the result under "orgVal"; the field shows displayValue instead.
     */
    private String originalValue;
    private String title;
    private String hint;
    private String displayValue;
    /**
     * Recognised values are "int", "string" and "numberic"; any other value keeps the layout's
     * input type.
     */
    private String keyboardType;
    /**
     * Kept as text; null or blank means the first field has no limit.
     */
    private String maxValue;
    private String secondHint;
    private String secondOriginalValue;
    private String secondDisplayValue;
    private String secondKeyboardType;
    private String secondMaxValue;

    /**
     * Each argument is stored under its own extra key; the context must be an Activity because it
     * is cast. The edited values come back through getVal and getVal2.
     */
    public static void actionStartForResult(
            Context context,
            String title,
            String hint,
            String orgVal,
            String displayVal,
            String maxVal,
            String keyboardType,
            String hint2,
            String orgVal2,
            String displayVal2,
            String maxVal2,
            String keyboardType2,
            int requestCode) {
        Intent intent = new Intent(context, PopTwoEditorActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("hint", hint);
        intent.putExtra("orgVal", orgVal);
        intent.putExtra("displayVal", displayVal);
        intent.putExtra("maxVal", maxVal);
        intent.putExtra("keyboardType", keyboardType);
        intent.putExtra("hint2", hint2);
        intent.putExtra("orgVal2", orgVal2);
        intent.putExtra("displayVal2", displayVal2);
        intent.putExtra("maxVal2", maxVal2);
        intent.putExtra("keyboardType2", keyboardType2);

        ((Activity) context).startActivityForResult(intent, requestCode);
    }

    /**
     * Reads the "val" extra set by setResultValues on confirm.
     */
    public static String getVal(Intent intent) {
        return intent.getStringExtra("val");
    }

    public static String getVal2(Intent intent) {
        return intent.getStringExtra("val2");
    }

    private void readIntentExtras() {
        Intent intent = getIntent();
        title = intent.getStringExtra("title");
        hint = intent.getStringExtra("hint");
        originalValue = intent.getStringExtra("orgVal");
        displayValue = intent.getStringExtra("displayVal");
        maxValue = intent.getStringExtra("maxVal");
        keyboardType = intent.getStringExtra("keyboardType");
        secondHint = intent.getStringExtra("hint2");
        secondOriginalValue = intent.getStringExtra("orgVal2");
        secondDisplayValue = intent.getStringExtra("displayVal2");
        secondMaxValue = intent.getStringExtra("maxVal2");
        secondKeyboardType = intent.getStringExtra("keyboardType2");
    }

    /**
     * The result carries both original values next to both current texts.
     */
    private void setResultValues() {
        Intent intent = new Intent();
        intent.putExtra("orgVal", originalValue);
        intent.putExtra("val", editText.editor().getText().toString());
        intent.putExtra("orgVal2", secondOriginalValue);
        intent.putExtra("val2", secondEditText.editor().getText().toString());

        setResult(RESULT_OK, intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_pop_two_editor);

        readIntentExtras();

        editText = (CusClearEditText) findViewById(R.id.editText);
        secondEditText = (CusClearEditText) findViewById(R.id.editText2);

        // A blank hint keeps the hint from the layout.
        if (!StringUtils.isNullOrTrimEmpty(hint)) {
            editText.editor().setHint(hint);
        }

        if (!StringUtils.isNullOrTrimEmpty(secondHint)) {
            secondEditText.editor().setHint(secondHint);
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
                // Unparseable text counts as 0.0. Example: with maxValue "50", an entry of "60"
                // resets the field to "50", warns, and returns without a result. An entry that
                // cannot be parsed counts as 0, so it passes.
                if (!StringUtils.isNullOrTrimEmpty(maxValue)) {
                    double maxVal = StringUtils.parseToDouble(maxValue, 0.0);
                    double currVal = StringUtils.parseToDouble(editText.editor().getText().toString(), 0.0);
                    if (currVal > maxVal) {
                        editText.editor().setText(maxValue);
                        showToastOrMsgBox(R.string.warn_max_val);
                        return;
                    }
                }

                // Checked only after the first field passes, so at most one warning shows per tap.
                if (!StringUtils.isNullOrTrimEmpty(secondMaxValue)) {
                    double secondMaxVal = StringUtils.parseToDouble(secondMaxValue, 0.0);
                    double secondCurrVal = StringUtils.parseToDouble(secondEditText.editor().getText().toString(), 0.0);
                    if (secondCurrVal > secondMaxVal) {
                        secondEditText.editor().setText(secondMaxValue);
                        showToastOrMsgBox(R.string.warn_max_val);
                        return;
                    }
                }

                // Reached only when neither field is over its maximum.
                setResultValues();
                finish();
            }
        });

        // The fields start with the display values, not the original values.
        editText.editor().setText(displayValue);
        secondEditText.editor().setText(secondDisplayValue);

        // "numberic" is matched exactly as spelled here and allows decimal input.
        if ("int".equals(keyboardType)) {
            editText.editor().setInputType(InputType.TYPE_CLASS_NUMBER);
        } else if ("string".equals(keyboardType)) {
            editText.editor().setInputType(InputType.TYPE_CLASS_TEXT);
        } else if ("numberic".equals(keyboardType)) {
            editText.editor().setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        }

        if ("int".equals(secondKeyboardType)) {
            secondEditText.editor().setInputType(InputType.TYPE_CLASS_NUMBER);
        } else if ("string".equals(secondKeyboardType)) {
            secondEditText.editor().setInputType(InputType.TYPE_CLASS_TEXT);
        } else if ("numberic".equals(secondKeyboardType)) {
            secondEditText.editor().setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        }

        // Focuses the first field. Both fields start with their text selected, so typing replaces
        // the displayed value.
        editText.requestFocus();
        editText.editor().selectAll();
        secondEditText.editor().selectAll();
    }
}
