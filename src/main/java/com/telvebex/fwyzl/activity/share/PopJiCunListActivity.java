/*
 * A list chooser for CjWareInfo items, built on PopListBaseActivity. The base createIntent builds
 * the launch Intent, and this subclass supplies the cell layout, the item class and each item's
 * text (its Name). It also declares that there is no preset list.
 */
package com.telvebex.fwyzl.activity.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.SpannableStringBuilder;

import com.telvebex.core.domain.cj.CjWareInfo;
import com.telvebex.fwyzl.saas.R;

import app.spannable.FoodSpanBuilder;

import java.util.Collections;
import java.util.List;

public class PopJiCunListActivity extends PopListBaseActivity<CjWareInfo> {

    public static void actionStartForResult(Context context, String title, List<CjWareInfo> itemList, boolean clearSelectOnItemClick, int requestCode) {

        // The context is cast to Activity for startActivityForResult.
        final Intent intent = PopListBaseActivity.createIntent(context, title, itemList, clearSelectOnItemClick, PopJiCunListActivity.class);

        ((Activity) context).startActivityForResult(intent, requestCode);
    }

    @Override
    protected int getCellLayoutRes() {
        return R.layout.pop_ji_cun_list_choose_cell;
    }

    @Override
    protected Class getItemClass() {
        return CjWareInfo.class;
    }

    @Override
    protected SpannableStringBuilder buildSpannableItem(final CjWareInfo itemInfo) {

        // The three arrays are parallel, one entry per text segment: a single segment showing Name
        // at size 14 in txt_black.
        return FoodSpanBuilder.convertTxtToSpannableStrings(this,
                new String[] { itemInfo.Name },
                new int[] { 14 },
                new int[] { R.color.txt_black }
        );
    }

    @Override
    protected String buildItemText(final CjWareInfo item) {
        return item.Name;
    }

    @Override
    protected boolean hasPresetList() {
        // hasPresetList returns false and getPresetList returns an empty list, so the two stay
        // consistent.
        return false;
    }

    @Override
    protected List getPresetList() {
        return Collections.emptyList();
    }
}
