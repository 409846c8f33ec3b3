/*
 * Shows a titled, single-choice list in a dialog activity and returns the chosen row's position to
 * the caller. A caller builds the start intent with createIntent, which serializes the items to
 * JSON. onCreate reads that JSON back and deserializes it into the subclass's item class, unless
 * the subclass supplies a preset list. Each item is then rendered as plain or spannable text
 * through the subclass's builders. Tapping a row updates selectedIndex, only the confirm button
 * writes it into the result, and the caller reads it with getSelectedIndex.
 */
package com.telvebex.fwyzl.activity.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.RadioOptionAdapter;

import com.telvebex.fwyzl.saas.R;

import java.util.ArrayList;
import java.util.List;

import util.JsonUtil;

public abstract class PopListBaseActivity<T> extends BaseDialogActivity {

    /**
     * Stays -1 until a row is tapped, so confirming with no selection returns -1.
     */
    private int selectedIndex = -1;
    private RadioOptionAdapter adapter;
    private String title;
    private boolean spannableMode;
    /**
     * Raw list because it may come from JSON or from getPresetList; it is null when
     * deserialization failed, and then nothing is shown.
     */
    private List items;

    protected abstract boolean hasPresetList();

    protected abstract List getPresetList();

    protected int getCellLayoutRes() {
        return R.layout.pop_list_choose_cell;
    }

    abstract protected SpannableStringBuilder buildSpannableItem(T dataItem);
    abstract protected String buildItemText(T dataItem);
    abstract protected Class getItemClass();

    protected static Intent createIntent(Context context, String title, List dataList,
                                         boolean isSpannableString, Class activityClass) {
        Intent intent = new Intent(context, activityClass);

        intent.putExtra("title", title);
        intent.putExtra("isSpannableString", isSpannableString);
        // With a null list no data extra is written, so nothing from the caller is shown unless
        // the subclass supplies a preset list.
        if(dataList != null) {
            String dataList_s = JsonUtil.defaultInstance().toJson(dataList);
            intent.putExtra("data", dataList_s);
        }

        return intent;
    }

    private void readIntentExtras() {
        Intent intent = getIntent();

        title = intent.getStringExtra("title");
        spannableMode = intent.getBooleanExtra("isSpannableString", false);
        String data_s = intent.getStringExtra("data");
        try {
            // Any parsing failure is swallowed and leaves items null, which populateList treats as
            // nothing to show.
            items = JsonUtil.defaultInstance().fromJsonArray(data_s, getItemClass());
        } catch (Exception e) {}
    }

    private void setSelectionResult() {
        Intent data = new Intent();
        data.putExtra("selIndex", selectedIndex);

        setResult(Activity.RESULT_OK, data);
    }

    private void initListView() {
        RecyclerView listView = (RecyclerView) findViewById(R.id.listView);
        listView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new RadioOptionAdapter(this, new RadioOptionAdapter.ItemSelectListener() {
            public void onItemSelected(int index) {
                adapter.selectItem(index);
                selectedIndex = index;
            }
        }, getCellLayoutRes());

        listView.setAdapter(adapter);
    }

    /**
     * A null intent, as when the dialog is closed without confirming and no result was set, gives
     * -1; an intent without the extra gives 0.
     */
    public static int getSelectedIndex(Intent intent) {
        if(intent == null)
            return -1;
        else
            return intent.getIntExtra("selIndex", 0);
    }

    private void populateList(List items) {
        if(items == null)
            return;

        // spannableMode comes from the caller's isSpannableString flag and picks both the builder
        // and the adapter data source; each item is cast unchecked to T.
        if(spannableMode) {
            List<SpannableStringBuilder> spannableStringBuilderList = new ArrayList();

            for(Object item : items) {
                spannableStringBuilderList.add(buildSpannableItem((T) item));
            }

            adapter.updateSpannableStringDataSource(spannableStringBuilderList);
        } else {
            List<String> stringList = new ArrayList();

            for(Object item : items) {
                stringList.add(buildItemText((T) item));
            }

            adapter.updateStringDataSource(stringList);
        }

        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_pop_list_choose);
        readIntentExtras();

        // A preset list replaces whatever the intent carried.
        if(hasPresetList()) {
            items = getPresetList();
        }

        TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
        tvTitle.setText(title);

        findViewById(R.id.btnClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        findViewById(R.id.btnConfirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setSelectionResult();
                finish();
            }
        });

        // The adapter is created here, so this must come before populateList, which writes into
        // it.
        initListView();
        populateList(items);
    }
}
