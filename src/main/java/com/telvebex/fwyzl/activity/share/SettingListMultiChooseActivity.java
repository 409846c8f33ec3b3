/*
 * Shows a multi-select list of named on/off flags and writes each toggle straight into the shared
 * app config; the shown code sets no result. actionStartForResult passes the title, hint and list
 * type, and onCreate reuses the single-choice layout. Rows are built only for list type 20, seeded
 * from the two quick confirm-and-pay flags. Each tap flips a row, redraws the list and copies the
 * new value to the config field matched by the row's label.
 */
package com.telvebex.fwyzl.activity.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.telvebex.core.domain.NameBoolValuePair;
import com.telvebex.fwyzl.saas.R;

import java.util.ArrayList;
import java.util.List;

import app.adapter.MultiChooseListAdapter;

public class SettingListMultiChooseActivity extends BaseActivity {

    private int listType;
    private String navTitle;
    private String hintText;

    private ListView listView;
    private MultiChooseListAdapter adapter;

    private List items;

    private void readIntentExtras() {
        Intent intent = getIntent();

        navTitle = intent.getStringExtra("navTitle");
        hintText = intent.getStringExtra("hintText");
        listType = intent.getIntExtra("listType", 0);
    }

    /**
     * The flag is flipped before the label match, so the config gets the new value. For example, a
     * row showing false becomes true, and KuaiCanQuickConfirmAndPay is set to true. A label
     * matching neither string changes only the row.
     */
    private void toggleItem(NameBoolValuePair item, int index) {
        item.Val = !item.Val;
        adapter.notifyDataSetChanged();

        if (getString(R.string.biz_flow_mode_kc_1).equals(item.Name)) {
            getAppConfig().KuaiCanQuickConfirmAndPay = item.Val;
        } else if (getString(R.string.biz_flow_mode_jl_1).equals(item.Name)) {
            getAppConfig().JiuLouQuickConfirmAndPay = item.Val;
        }
    }

    public static void actionStartForResult(Context context, int requestCode, String title, String hintText, int listType) {
        Intent intent = new Intent(context, SettingListMultiChooseActivity.class);
        intent.putExtra("navTitle", title);
        intent.putExtra("hintText", hintText);
        intent.putExtra("listType", listType);
        ((Activity) context).startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        readIntentExtras();

        setContentView(R.layout.activity_setting_list_choose);

        initToolbar(navTitle);

        // Any list type other than 20 leaves this list empty.
        items = new ArrayList();
        if (listType == 20) {
            items.add(new NameBoolValuePair(getString(R.string.biz_flow_mode_kc_1), getAppConfig().KuaiCanQuickConfirmAndPay));
            items.add(new NameBoolValuePair(getString(R.string.biz_flow_mode_jl_1), getAppConfig().JiuLouQuickConfirmAndPay));
        }

        listView = (ListView) findViewById(R.id.listView);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int index, long l) {
                // Skips the invalid position -1. Otherwise the index points into items, the same
                // list the adapter was given.
                if (index == -1)
                    return;

                toggleItem((NameBoolValuePair)items.get(index), index);
            }
        });

        adapter = new MultiChooseListAdapter(this);
        adapter.updateDataSource(items);

        listView.setAdapter(adapter);
    }
}
