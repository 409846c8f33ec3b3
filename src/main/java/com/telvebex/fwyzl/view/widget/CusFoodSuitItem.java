/*
 * Inflates the cus_food_suit_item layout into this LinearLayout and keeps a reference to its
 * container. All four constructors funnel into initView, so the content is inflated whether the
 * view is created from code or from XML with any style arguments.
 */
package com.telvebex.fwyzl.view.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.telvebex.fwyzl.saas.R;

public class CusFoodSuitItem extends LinearLayout {
    private LinearLayout container;

    public CusFoodSuitItem(Context context) {
        super(context);
        initView(context);
    }
    
    private void initView(Context context) {
        View view = LayoutInflater.from(context).inflate(R.layout.cus_food_suit_item, this);
        container = (LinearLayout) view.findViewById(R.id.container);
    }

    public CusFoodSuitItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public CusFoodSuitItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    /**
     * The four-argument LinearLayout constructor exists only from API 21. TargetApi silences the
     * lint warning, so callers must check the version before using it.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public CusFoodSuitItem(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView(context);
    }
}
