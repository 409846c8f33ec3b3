/*
 * Offers a fixed two-item string list in the shared pop-list dialog, and lets callers test the
 * chosen index. The list comes from getPresetList, so nothing is loaded.
 */
package com.telvebex.fwyzl.activity.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.SpannableStringBuilder;

import com.telvebex.fwyzl.saas.R;

import java.util.ArrayList;
import java.util.List;

/*
 * 代金卷来源方式
 */
public class PopCouponSourceListActivity extends PopListBaseActivity<String> {

    /**
     * Passes null as the fourth argument of createIntent; packageContext must be an Activity for
     * the cast.
     */
    public static void actionStartForResult(final Context packageContext, String title, final boolean isItemBold, int requestCode) {
        final Intent intent = createIntent(packageContext, title, null, isItemBold, PopCouponSourceListActivity.class);
        ((Activity) packageContext).startActivityForResult(intent, requestCode);
    }

    /**
     * Index 0 is the R.string.dy_product_coupon entry, the first one added in getPresetList; index
     * 1 is the other.
     */
    public static boolean isDyProductCoupon(Intent data) {
        return getSelectedIndex(data) == 0;
    }

    public static boolean isMtProductCoupon(Intent data) {
        return (1 == getSelectedIndex(data));
    }

    @Override
    protected boolean hasPresetList() {
        return true;
    }

    @Override
    protected Class getItemClass() {
        return String.class;
    }

    @Override
    protected int getCellLayoutRes() {
        return R.layout.pop_list_choose_cell;
    }

    @Override
    protected SpannableStringBuilder buildSpannableItem(String item) {
        return null;
    }

    @Override
    protected String buildItemText(String item) {
        return item;
    }


    /**
     * The order of these adds fixes the indexes tested above, so reordering them changes what
     * those checks mean.
     */
    @Override
    protected List getPresetList() {
        final List<String> list = new ArrayList<>();
        list.add(getString(R.string.dy_product_coupon));
        list.add(getString(R.string.mt_product_coupon));
        return list;
    }
}
