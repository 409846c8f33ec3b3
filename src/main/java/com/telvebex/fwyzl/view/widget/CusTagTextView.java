/*
 * Tag chip text view whose background is picked from three flags: chosen selects the highlighted
 * or normal drawable, and manual, then required, picks the variant. A tag whose trimmed text is
 * "+" acts as an add-more tag: setText gives it the plain highlighted drawable and the three
 * setters ignore it. Every setter and setText end by reapplying fixed padding through init.
 */
package com.telvebex.fwyzl.view.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.telvebex.fwyzl.saas.R;

import util.DensityUtils;

public class CusTagTextView extends AppCompatTextView {

    private boolean chosen;
    private boolean required;
    private boolean manual;

    public CusTagTextView(Context context) {
        super(context);
        DensityUtils.init(getContext());
    }

    public CusTagTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        DensityUtils.init(getContext());
        init();
    }

    public CusTagTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        DensityUtils.init(getContext());
        init();
    }

    /**
     * manual wins over required, and with neither set the plain drawable is used; for example,
     * manual and required both true gives bg_manual_taste_nor.
     */
    private int getNorBackground() {
        int background = R.drawable.bg_taste_nor;
        if (manual) {
            background = R.drawable.bg_manual_taste_nor;
        } else if (required) {
            background = R.drawable.bg_required_taste_nor;
        }
        return background;
    }

    private int getHlBackground() {
        int background = R.drawable.bg_taste_hl;
        if (manual) {
            background = R.drawable.bg_manual_taste_hl;
        } else if (required) {
            background = R.drawable.bg_required_taste_hl;
        }
        return background;
    }

    /**
     * Trimmed before comparing, so a "+" with surrounding spaces still counts as the add-more tag.
     */
    public boolean isAddMoreTag() {
        return "+".equals(getText().toString().trim());
    }

    public boolean isRequired() {
        return required;
    }

    public boolean isManual() {
        return manual;
    }

    public boolean isChoose() {
        return chosen;
    }

    /**
     * The three setters share one pattern: store the flag, redraw the background for the current
     * chosen state, then restore padding.
     */
    public void setRequired(boolean required) {
        if (isAddMoreTag()) {
            return;
        }
        this.required = required;
        if (chosen) {
            setBackground(getResources().getDrawable(getHlBackground()));
        } else {
            setBackground(getResources().getDrawable(getNorBackground()));
        }
        // Runs after setBackground because a drawable with its own padding can replace the view's
        // padding.
        init();
    }

    public void setManual(boolean manual) {
        if (isAddMoreTag()) {
            return;
        }
        this.manual = manual;
        if (chosen) {
            setBackground(getResources().getDrawable(getHlBackground()));
        } else {
            setBackground(getResources().getDrawable(getNorBackground()));
        }
        init();
    }

    public void setChoose(boolean chosen) {
        if (isAddMoreTag()) {
            return;
        }
        this.chosen = chosen;
        if (chosen) {
            setBackground(getResources().getDrawable(getHlBackground()));
        } else {
            setBackground(getResources().getDrawable(getNorBackground()));
        }
        init();
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        // Single-character tags are padded with spaces so they are not too narrow
        text = text != null && text.length() == 1 && !"+".equals(text.toString().trim()) ? "  " + text + "  " : text;
        // For example, "A" becomes "  A  " with two spaces on each side, while "+" and longer
        // texts pass through unchanged.
        super.setText(text, type);
        if (isAddMoreTag()) {
            setBackground(getResources().getDrawable(R.drawable.bg_taste_hl));
        }
        init();
    }

    public void init() {
        // 6 dp left and right, 4 dp top and bottom, each converted to pixels by
        // DensityUtils.dp2px.
        setPadding(DensityUtils.dp2px(6), DensityUtils.dp2px(4), DensityUtils.dp2px(6), DensityUtils.dp2px(4));
    }

}
