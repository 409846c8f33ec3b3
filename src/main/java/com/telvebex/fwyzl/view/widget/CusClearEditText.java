/*
 * Wraps an EditText in a LinearLayout with a clear button and an underline background that
 * highlights while the field has focus. The constructor inflates the layout into itself, finds the
 * views, wires focus, text and click listeners, then init applies the custom XML attributes.
 * Losing focus hides the clear button, but a text change shows it again whenever the text is
 * non-empty, even without focus.
 */
package com.telvebex.fwyzl.view.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputType;
import android.text.Selection;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.telvebex.fwyzl.saas.R;

import util.StringUtils;

public class CusClearEditText extends LinearLayout {
    private LinearLayout container;
    private EditText input;
    private Button clearButton;

    public CusClearEditText(Context context, AttributeSet attrs) {
        super(context, attrs);

        View view = LayoutInflater.from(context).inflate(R.layout.cus_clear_edit_text, this);
        container = (LinearLayout) view.findViewById(R.id.container);
        input = (EditText) view.findViewById(R.id.edtInput);
        clearButton = (Button) view.findViewById(R.id.btnClear);

        // On focus gain the button shows only for non-empty text and the underline is highlighted.
        // On loss both are reset.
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
                // This runs with or without focus. For example, setting "abc" from code makes the
                // button visible.
                clearButton.setVisibility(
                        (input.getText().toString().length() > 0) ? View.VISIBLE : View.INVISIBLE);
            }
        });

        clearButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // After the text is cleared, focus goes back to the field. The text is now empty,
                // so the watcher hides the button.
                input.setText(StringUtils.emptyString());
                input.requestFocus();
            }
        });

        // init must run after the views are found, because it configures input.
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
     * Reads CusAttr by index: 0 text size, 1 colour, 2 hint, 3 input type. A size of -1 marks "not
     * set" and falls back to 15sp. Any other size is already in pixels, so it is applied as PX.
     */
    public void init(AttributeSet attrs) {
        TypedArray ta = getContext().obtainStyledAttributes(attrs, com.telvebex.fwyzl.R.styleable.CusAttr);

        int inputType = ta.getInteger(3, InputType.TYPE_CLASS_TEXT);
        input.setInputType(inputType);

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
        // The TypedArray is recycled after its last read.
        ta.recycle();
    }

    public void setSelectAllOnFocus(boolean selectAllOnFocus) {
        input.setSelectAllOnFocus(selectAllOnFocus);
    }
}
