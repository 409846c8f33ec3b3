/*
 * Picks one member card from a list passed in by the caller, using the shared pop-list dialog with
 * a card-specific cell layout. It never uses a preset list, so rows come only from the intent's
 * JSON, deserialized as FwyzlSearchCardInfo, and each row shows either FoodSpanBuilder's spannable
 * text or plain name, mobile and card ID.
 */
package com.telvebex.fwyzl.activity.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.SpannableStringBuilder;

import app.spannable.FoodSpanBuilder;

import com.telvebex.core.domain.FwyzlSearchCardInfo;
import com.telvebex.fwyzl.saas.R;

import java.util.Collections;
import java.util.List;

public class PopMbCardListActivity extends PopListBaseActivity<FwyzlSearchCardInfo> {

    /**
     * The context is cast to Activity, so callers must pass an Activity; the chosen index arrives
     * in its onActivityResult under requestCode.
     */
    public static void actionStartForResult(Context context, String title, List<FwyzlSearchCardInfo> dataList,
                                            boolean isSpannableString, int requestCode) {
        Intent intent = createIntent(context, title, dataList, isSpannableString, PopMbCardListActivity.class);

        ((Activity)context).startActivityForResult(intent, requestCode);
    }

    @Override
    protected int getCellLayoutRes() {
        return R.layout.pop_card_list_choose_cell;
    }

    @Override
    protected Class getItemClass() {
        return FwyzlSearchCardInfo.class;
    }

    @Override
    protected boolean hasPresetList() {
        return false;
    }

    @Override
    protected List getPresetList() {
        return Collections.emptyList();
    }

    @Override
    protected SpannableStringBuilder buildSpannableItem(FwyzlSearchCardInfo dataItem) {
        return FoodSpanBuilder.searchCardInfo(this, dataItem);
    }

    @Override
    protected String buildItemText(FwyzlSearchCardInfo dataItem) {
        // Each value follows its localized label, and the three label-value pairs are separated by
        // " | ".
        return String.format("%s%s | %s%s | %s%s",
            getString(R.string.mb_name2), dataItem.MbName,
            getString(R.string.mb_mobile2), dataItem.Mobile,
            getString(R.string.card_yccy_s), dataItem.CardID
        );
    }
}
