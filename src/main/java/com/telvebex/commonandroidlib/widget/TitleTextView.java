package com.telvebex.commonandroidlib.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A settings row: a title on the left and its value on the right. The title and the value's hint
 * come from the CusAttr attributes (index 9 title, index 2 hint), as in the app's other title
 * widgets.
 */
public class TitleTextView extends LinearLayout {

    private final TextView titleView;
    private final TextView contentView;

    public TitleTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12,
                getResources().getDisplayMetrics());
        setPadding(padding, padding, padding, padding);

        titleView = new TextView(context);
        titleView.setTextSize(15);
        addView(titleView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        contentView = new TextView(context);
        contentView.setTextSize(15);
        contentView.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        contentView.setPadding(padding, 0, 0, 0);
        addView(contentView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

        TypedArray ta = context.obtainStyledAttributes(attrs, com.telvebex.fwyzl.R.styleable.CusAttr);
        String title = ta.getString(9);
        titleView.setText(title == null ? "" : title);
        contentView.setHint(ta.getString(2));
        ta.recycle();
    }

    public void setContent(String content) {
        contentView.setText(content);
    }
}
