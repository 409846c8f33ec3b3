/*
 * Password version of the clearable field. It has the same focus underline and clear button, plus
 * an eye button that switches between masked and plain text. Toggling flips passwordVisible, swaps
 * the eye drawable and the transformation method, then moves the cursor to the end. init applies
 * colour, size and hint from CusAttr but no input type, so the input type comes from the inflated
 * layout. Unlike the plain variant, clearing does not request focus.
 */
package com.telvebex.fwyzl.view.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.telvebex.fwyzl.saas.R;

import util.StringUtils;

public class CusClearPasswordEditText extends LinearLayout {
    private LinearLayout container;
    private EditText input;
    private Button clearButton;
    private Button showPasswordButton;

    /**
     * Starts false, so the first tap on the eye shows the text.
     */
    private boolean passwordVisible = false;

    public CusClearPasswordEditText(Context context, AttributeSet attrs) {
        super(context, attrs);

        View view = LayoutInflater.from(context).inflate(R.layout.cus_clear_password_edit_text, this);
        container = (LinearLayout) view.findViewById(R.id.container);
        input = (EditText) view.findViewById(R.id.edtInput);
        clearButton = (Button) view.findViewById(R.id.btnClear);
        showPasswordButton = (Button) view.findViewById(R.id.btnShowPwd);

        // Same focus rule as the plain field. The eye button is not affected by focus.
        input.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    clearButton.setVisibility(
                            (input.getText().toString().length() > 0) ? View.VISIBLE : View.INVISIBLE);
                    container.setBackgroundResource(R.drawable.bg_underline_hl);
                } else {
                    clearButton.setVisibility(View.INVISIBLE);
                    container.setBackgroundResource(R.drawable.bg_underline_nor);
                }
            }
        });

        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Shows the button for any non-empty text, even when the field has no focus.
                clearButton.setVisibility(
                        (input.getText().toString().length() > 0) ? View.VISIBLE : View.INVISIBLE);
            }
        });

        clearButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                input.setText(StringUtils.emptyString());
            }
        });

        showPasswordButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // HideReturnsTransformationMethod shows the text as typed, and
                // PasswordTransformationMethod masks it. The eye drawable is swapped to match.
                passwordVisible = !passwordVisible;
                if (passwordVisible) {
                    showPasswordButton.setBackgroundResource(R.drawable.eye_open);
                    input.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                } else {
                    showPasswordButton.setBackgroundResource(R.drawable.eye_close);
                    input.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }

                // The cursor goes back to the end after each toggle, so typing continues after the
                // last character.
                Editable etable = input.getText();
                Selection.setSelection(etable, etable.length());
            }
        });

        init(attrs);
    }

    public EditText editor() {
        return input;
    }

    public void setCursorToEnd() {
        Editable etable = input.getText();
        Selection.setSelection(etable, etable.length());
    }

    /**
     * GONE, not INVISIBLE, so the hidden button leaves no empty space in the row.
     */
    public void showPasswordButton(boolean show) {
        showPasswordButton.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Index 0 is size, 1 colour and 2 hint. A missing size (-1) falls back to 15sp, and a set size
     * is applied in pixels.
     */
    public void init(AttributeSet attrs) {
        TypedArray ta = getContext().obtainStyledAttributes(attrs, com.telvebex.fwyzl.R.styleable.CusAttr);

        int color = ta.getColor(1, Color.BLACK);
        input.setTextColor(color);

        float textSize = ta.getDimension(0, -1f);
        if (textSize == -1f) {
            input.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        } else {
            input.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        }

        String hint = ta.getString(2);
        input.setHint(hint);
        ta.recycle();
    }
}
