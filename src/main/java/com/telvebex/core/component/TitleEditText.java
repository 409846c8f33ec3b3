package com.telvebex.core.component;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.InputType;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A form row: a title on the left and a text input on the right. The title, hint and input type
 * come from the CusAttr attributes (index 9 title, 2 hint, 3 input type), as in the app's other
 * title widgets.
 */
public class TitleEditText extends LinearLayout {

    private final TextView titleView;
    private final EditText editor;

    public TitleEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12,
                getResources().getDisplayMetrics());
        setPadding(padding, 0, padding, 0);

        titleView = new TextView(context);
        titleView.setTextSize(15);
        addView(titleView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        editor = new EditText(context);
        editor.setTextSize(15);
        editor.setSingleLine(true);
        editor.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        addView(editor, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

        TypedArray ta = context.obtainStyledAttributes(attrs, com.telvebex.fwyzl.R.styleable.CusAttr);
        String title = ta.getString(9);
        titleView.setText(title == null ? "" : title);
        editor.setHint(ta.getString(2));
        editor.setInputType(ta.getInteger(3, InputType.TYPE_CLASS_TEXT));
        ta.recycle();
    }

    public Editable getText() {
        return editor.getText();
    }

    public void setText(CharSequence text) {
        editor.setText(text);
    }

    /** Digits with a decimal point. */
    public void setDecimalKeyboard() {
        editor.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
    }

    public void setPhoneKeyboard() {
        editor.setInputType(InputType.TYPE_CLASS_PHONE);
    }
}
