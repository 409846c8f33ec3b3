/*
 * Form row with a title, a SwitchButton and a divider, styled from the same CusAttr attribute
 * positions as the text input row; switcher() hands out the switch so callers can read and set its
 * state.
 */
package com.telvebex.fwyzl.view.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.kyleduo.switchbutton.SwitchButton;
import com.telvebex.fwyzl.saas.R;

import util.StringUtils;

public class CusFormSwitch extends LinearLayout {

    private TextView title;
    private SwitchButton switcher;
    private LinearLayout divider;

    public CusFormSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);

        View view = LayoutInflater.from(context).inflate(R.layout.cus_form_switch, this);
        title = (TextView) view.findViewById(R.id.tvTitle);
        switcher = (SwitchButton) view.findViewById(R.id.switcher);
        divider = (LinearLayout) view.findViewById(R.id.lineDivide);

        init(attrs);
    }

    /**
     * Index 8 toggles the divider (visible by default), 9 gives the title text, 1 its color and 0
     * its size.
     */
    public void init(AttributeSet attrs) {
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs, com.telvebex.fwyzl.R.styleable.CusAttr);
        if (typedArray.getBoolean(8, true)) {
            divider.setVisibility(VISIBLE);
        } else {
            divider.setVisibility(INVISIBLE);
        }
        title.setText(StringUtils.notNullString(typedArray.getString(9)));
        int colorInt = typedArray.getColor(1, 0xFF555555);
        title.setTextColor(colorInt);
        // -1 stands for no size given and falls back to 15 sp; a given dimension is used as
        // pixels.
        float titleTextSize = typedArray.getDimension(0, -1);
        if (titleTextSize == -1) {
            title.setTextSize(15);
        } else {
            title.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleTextSize);
        }

        // Returned to the pool once all values are read.
        typedArray.recycle();
    }

    public SwitchButton switcher() {
        return switcher;
    }

}
