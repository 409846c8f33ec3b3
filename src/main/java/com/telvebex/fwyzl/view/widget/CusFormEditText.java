/*
 * Compound form row that inflates a title, a text input, a clear button and a divider line, then
 * styles them from CusAttr attributes in init. A TextWatcher shows the clear button and pads the
 * input's right edge only while the input holds text. Tapping the button empties the input, which
 * fires the watcher again and hides the button. editor() exposes the inner EditText so callers can
 * read or change it.
 */
package com.telvebex.fwyzl.view.widget;

import android.content.Context;
import android.content.res.TypedArray;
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
import android.widget.TextView;

import com.telvebex.fwyzl.saas.R;

import util.DensityUtils;
import util.StringUtils;

public class CusFormEditText extends LinearLayout {

    private TextView titleView;
    private EditText editor;
    private Button clearButton;
    private View divider;

    public CusFormEditText(Context context, AttributeSet attrs) {
        super(context, attrs);

        View view = LayoutInflater.from(context).inflate(R.layout.cus_form_edit_text, this);
        titleView = (TextView) view.findViewById(R.id.tvTitle);
        editor = (EditText) view.findViewById(R.id.edtInput);
        clearButton = (Button) view.findViewById(R.id.btnClear);
        divider = view.findViewById(R.id.lineDivide);

        DensityUtils.init(context);
        editor.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Show the clear button and keep the text clear of it while there is input
                if (editor.getText().toString().length() > 0) {
                    clearButton.setVisibility(VISIBLE);
                    // 34 dp of right padding keeps typed text from running under the clear button;
                    // the padding is removed again when the text is empty.
                    editor.setPadding(0, 0, DensityUtils.dp2px(34), 0);
                } else {
                    // INVISIBLE rather than GONE keeps the button's space in the layout.
                    clearButton.setVisibility(View.INVISIBLE);
                    editor.setPadding(0, 0, 0, 0);
                }
            }
        });
        clearButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Setting the text runs afterTextChanged, which hides the button and resets the
                // padding.
                editor.setText(StringUtils.emptyString());
            }
        });

        init(attrs);
    }

    public EditText editor() {
        return editor;
    }

    /**
     * Reads attributes by position in the CusAttr styleable array: index 8 toggles the divider
     * (shown by default), 9 is the title, 2 the hint, 3 the input type (plain text by default), 1
     * the shared text color and 0 the text size.
     */
    public void init(AttributeSet attrs) {
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs, com.telvebex.fwyzl.R.styleable.CusAttr);
        if (typedArray.getBoolean(8, true)) {
            divider.setVisibility(VISIBLE);
        } else {
            divider.setVisibility(INVISIBLE);
        }
        titleView.setText(StringUtils.notNullString(typedArray.getString(9)));
        editor.setHint(typedArray.getString(2));
        editor.setInputType(typedArray.getInteger(3, InputType.TYPE_CLASS_TEXT));

        int colorInt = typedArray.getColor(1, 0xFF555555);
        titleView.setTextColor(colorInt);
        editor.setTextColor(colorInt);

        // -1 marks an unset size, in which case both texts use 15 sp; a given dimension is applied
        // in raw pixels instead.
        float titleTextSize = typedArray.getDimension(0, -1);
        if (titleTextSize == -1) {
            titleView.setTextSize(15);
            editor.setTextSize(15);
        } else {
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleTextSize);
            editor.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleTextSize);
        }
        editor.setHint(typedArray.getString(2));

        // The TypedArray must be recycled once all values are read.
        typedArray.recycle();
    }

    public void setCursorToEnd() {
        // Placing the selection at the text length moves the cursor after the last character.
        Editable was = editor.getText();
        Selection.setSelection(was, was.length());
    }

}
