/*
 * Clearable text field with a title label, a read-only mode, grey disabled styling and an optional
 * FocusInterceptor. The constructor inflates the layout, wires listeners and runs init, which sets
 * the title, input type, colour, size and hint from CusAttr. readOnly is shared by the focus
 * handler, the text watcher and setReadOnly, so the clear button stays hidden while editing is
 * off. The interceptor, when set, is asked first on each focus change and can cancel the built-in
 * restyling.
 */
package com.telvebex.fwyzl.view.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputType;
import android.text.Selection;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telvebex.fwyzl.saas.R;

import util.StringUtils;

public class CusClearTitleEditText extends LinearLayout {
    /**
     * Keeps the colour from the attributes, so setEnable(true) can restore it after the grey
     * disabled colour.
     */
    private int textColor;
    private LinearLayout container;
    private TextView titleView;
    private EditText input;
    private Button clearButton;

    private FocusInterceptor focusListener;

    private boolean readOnly = false;

    public CusClearTitleEditText(Context context, AttributeSet attrs) {
        super(context, attrs);

        View view = LayoutInflater.from(context).inflate(R.layout.cus_clear_title_edit_text, this);
        container = (LinearLayout) view.findViewById(R.id.container);
        titleView = (TextView) view.findViewById(R.id.tvTitle);
        input = (EditText) view.findViewById(R.id.edtInput);
        clearButton = (Button) view.findViewById(R.id.btnClear);

        input.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The interceptor runs before any styling. Returning false skips both the
                // underline and the clear button update for this change.
                if (focusListener != null) {
                    boolean canRefreshUI = focusListener.onFocusChange(hasFocus);
                    if (!canRefreshUI) {
                        return;
                    }
                }

                if (hasFocus) {
                    // In read-only mode the button is left alone, because setReadOnly has already
                    // hidden it.
                    if (!readOnly) {
                        clearButton.setVisibility(
                                (input.getText().toString().length() > 0) ? View.VISIBLE : View.INVISIBLE);
                    }
                    container.setBackgroundResource(R.drawable.bg_underline_hl);
                } else {
                    if (!readOnly) {
                        clearButton.setVisibility(View.INVISIBLE);
                    }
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
                // Text set from code while read-only leaves the button hidden.
                if (!readOnly) {
                    clearButton.setVisibility(
                            (input.getText().toString().length() > 0) ? View.VISIBLE : View.INVISIBLE);
                }
            }
        });

        clearButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                input.setText(StringUtils.emptyString());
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

    public TextView getTitleTextView() {
        return titleView;
    }

    public void init(AttributeSet attrs) {
        TypedArray ta = getContext().obtainStyledAttributes(attrs, com.telvebex.fwyzl.R.styleable.CusAttr);
        // Index 9 is the title. A missing title goes through notNullString before it is shown.
        String title = ta.getString(9);
        titleView.setText(StringUtils.notNullString(title));

        int inputType = ta.getInteger(3, InputType.TYPE_CLASS_TEXT);
        input.setInputType(inputType);

        // Index 1 is the colour, also saved in textColor for setEnable. Index 0 is the size, with
        // -1 falling back to 15sp and a set size applied in pixels.
        textColor = ta.getColor(1, Color.BLACK);
        input.setTextColor(textColor);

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

    /**
     * Only colours change here. Focus and editing are unaffected, and setReadOnly controls those.
     */
    public void setEnable(boolean enable) {
        if (enable) {
            titleView.setTextColor(getResources().getColor(R.color.txt_black));
            input.setTextColor(textColor);
        } else {
            titleView.setTextColor(getResources().getColor(R.color.gray));
            input.setTextColor(getResources().getColor(R.color.gray));
        }
    }

    /**
     * Sets both the password input type and the masking transformation.
     */
    public void setPasswordEnable() {
        input.setInputType(EditorInfo.TYPE_CLASS_TEXT | EditorInfo.TYPE_TEXT_VARIATION_PASSWORD);
        input.setTransformationMethod(PasswordTransformationMethod.getInstance());
    }

    public void setFocusChangeListener(FocusInterceptor focusListener) {
        this.focusListener = focusListener;
    }

    public void setEditorTextChangeListener(EditorTextChangeListener editorTextChangeListener) {
    }

    /**
     * Read-only turns off the cursor and focusability and hides the button. Turning it back on
     * restores both and shows the button only if there is text.
     */
    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;

        if (readOnly) {
            input.setCursorVisible(false);
            input.setFocusable(false);
            input.setFocusableInTouchMode(false);
            clearButton.setVisibility(View.INVISIBLE);
        } else {
            input.setCursorVisible(true);
            input.setFocusable(true);
            input.setFocusableInTouchMode(true);
            clearButton.setVisibility(
                    (input.getText().toString().length() > 0) ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * Lets a caller see focus changes first and decide whether the built-in restyling runs.
     */
    public static interface FocusInterceptor {
        public boolean onFocusChange(boolean hasFocus); // 返回true表示继续改变UI样式
    }

    public static interface EditorTextChangeListener {

    }
}
