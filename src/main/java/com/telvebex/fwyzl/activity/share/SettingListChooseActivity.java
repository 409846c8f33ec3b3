/*
 * Shows a single-choice list of name/value options, chosen by an integer list type, and hands the
 * tapped option back to the caller. A caller starts it through actionStartForResult, which packs
 * the title, hint, list type and default value as extras. onCreate reads them back, builds the
 * option list for that type, and gives it with the default value to ChooseListAdapter. A tap
 * writes the option's name and value into the result intent and finishes, and the caller reads
 * them with getName and getVal under the same extra keys.
 */
package com.telvebex.fwyzl.activity.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.telvebex.core.domain.BasicNameValuePair;
import com.telvebex.fwyzl.saas.R;

import java.util.ArrayList;
import java.util.List;

import app.adapter.ChooseListAdapter;
import channel.ClientReporter;

public class SettingListChooseActivity extends BaseActivity {

    /**
     * Selects which option set onCreate builds. It is read with a default of 0, which matches no
     * branch, so the list stays empty.
     */
    private int listType;
    private String navTitle;
    private String hintText;
    /**
     * Passed to ChooseListAdapter together with the items; what it does there is up to that
     * adapter.
     */
    private String defaultVal;

    private ListView listView;
    private ChooseListAdapter adapter;

    /**
     * A raw list of BasicNameValuePair rows; the click listener casts each element back to that
     * type, so nothing else may be added.
     */
    private List items;

    /**
     * These keys must match the ones actionStartForResult writes, or the fields come back null and
     * listType comes back 0.
     */
    private void readIntentExtras() {
        Intent intent = getIntent();

        navTitle = intent.getStringExtra("navTitle");
        hintText = intent.getStringExtra("hintText");
        listType = intent.getIntExtra("listType", 0);
        defaultVal = intent.getStringExtra("defaultVal");
    }

    private void finishWithSelection(BasicNameValuePair item, int index) {
        setResultPair(item);
        finish();
    }

    /**
     * The keys "name" and "val" are the ones getName and getVal read back from the intent
     * delivered to the caller's result handler.
     */
    private void setResultPair(BasicNameValuePair item) {
        Intent intent = new Intent();
        intent.putExtra("name", item.getName());
        intent.putExtra("val", item.getValue());
        setResult(RESULT_OK, intent);
    }

    /**
     * The context is cast to Activity, so a non-Activity context throws ClassCastException. The
     * requestCode comes back with the result.
     */
    public static void actionStartForResult(Context context, int requestCode, String title, String hintText, int listType, String defaultVal) {
        Intent intent = new Intent(context, SettingListChooseActivity.class);
        intent.putExtra("navTitle", title);
        intent.putExtra("hintText", hintText);
        intent.putExtra("listType", listType);
        intent.putExtra("defaultVal", defaultVal);
        ((Activity) context).startActivityForResult(intent, requestCode);
    }

    /**
     * Returns null when the result intent has no "name" extra.
     */
    public static String getName(Intent intent) {
        return intent.getStringExtra("name");
    }

    public static String getVal(Intent intent) {
        return intent.getStringExtra("val");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The extras must be read before initToolbar, which uses navTitle.
        readIntentExtras();

        setContentView(R.layout.activity_setting_list_choose);

        initToolbar(navTitle);

        items = new ArrayList<>();
        // Device options are checked in a fixed order, and only the first ClientReporter field
        // equal to 401 adds its rows. For example, if both mobile and lakala equal 401, only value
        // "1" appears. If none match, the list is empty.
        if (listType == 10) {
            if (ClientReporter.mobile == 401) {
                items.add(new BasicNameValuePair(getString(R.string.device_type_mobile), "1"));
            } else if (ClientReporter.lakala == 401) {
                items.add(new BasicNameValuePair(getString(R.string.device_type_lakala), "2"));
            } else if (ClientReporter.woyoujihe == 401) {
                items.add(new BasicNameValuePair(getString(R.string.device_type_woyoujihe), "3"));
                items.add(new BasicNameValuePair(getString(R.string.device_type_woyoujihe_jinrong), "31"));
            } else if (ClientReporter.shangrui == 401) {
                items.add(new BasicNameValuePair(getString(R.string.device_type_shangrui), "6"));
            } else if (ClientReporter.ipos == 401) {
                items.add(new BasicNameValuePair(getString(R.string.device_type_ipos), "4"));
            } else if (ClientReporter.xindalu == 401) {
                items.add(new BasicNameValuePair(getString(R.string.device_type_xindalu), "5"));
            }
        } else if (listType == 11) {
            // Only the label of option "0" depends on the device checks; options "1" and "2" are
            // added in every case.
            if (getAppConfig().isLakalaDevice() || getAppConfig().isShangMiDevice() || getAppConfig().isShangruiDevice() || getAppConfig().isiPosDevice() || getAppConfig().isXindaluDevice()) {
                items.add(new BasicNameValuePair(getString(R.string.setting_use_lakala_printer), "0"));
            } else {
                items.add(new BasicNameValuePair(getString(R.string.setting_use_bluetooth_printer), "0"));
            }
            items.add(new BasicNameValuePair(getString(R.string.setting_use_net_printer), "1"));
            items.add(new BasicNameValuePair(getString(R.string.setting_not_use_printer), "2"));
        } else if (listType == 12) {
            items.add(new BasicNameValuePair(getString(R.string.pay_type_lakala), "1"));
            items.add(new BasicNameValuePair(getString(R.string.pay_type_yccy), "2"));
        } else if (listType == 18) {
            items.add(new BasicNameValuePair(getString(R.string.moling_mode_default), "0"));
        } else if (listType == 13) {
            items.add(new BasicNameValuePair(getString(R.string.table_mgr_mode_jiulou), "0"));
            items.add(new BasicNameValuePair(getString(R.string.table_mgr_mode_kuaican), "1"));
            // Value "3" is added only when backEnabled is set, so the values here are "0", "1" and
            // sometimes "3".
            if (backEnabled) {
                items.add(new BasicNameValuePair(getString(R.string.table_mgr_mode_shoukuan), "3"));
            }
        } else if (listType == 14) {
            items.add(new BasicNameValuePair(getString(R.string.down_food_pic), "0"));
            items.add(new BasicNameValuePair(getString(R.string.not_down_food_pic), "1"));
        } else if (listType == 17) {
            items.add(new BasicNameValuePair(getString(R.string.support), "0"));
            items.add(new BasicNameValuePair(getString(R.string.not_support), "1"));
        } else if (listType == 19) {
            items.add(new BasicNameValuePair(getString(R.string.support), "1"));
            items.add(new BasicNameValuePair(getString(R.string.not_support), "0"));
        } else if (listType == 15) {
            // These values are letters rather than digits, so callers must compare them as
            // strings.
            items.add(new BasicNameValuePair(getString(R.string.orderpack_print_no), "N"));
            items.add(new BasicNameValuePair(getString(R.string.orderpack_print_zhengtai), "Y"));
            items.add(new BasicNameValuePair(getString(R.string.orderpack_print_benci), "C"));
        } else if (listType == 16) {
            items.add(new BasicNameValuePair(getString(R.string.setting_client_ver_old_pos), "0"));
            items.add(new BasicNameValuePair(getString(R.string.setting_client_ver_new_pos), "1"));
        } else if (listType == 20) {
            items.add(new BasicNameValuePair(getString(R.string.yes), "1"));
            items.add(new BasicNameValuePair(getString(R.string.no), "0"));
        }

        listView = (ListView) findViewById(R.id.listView);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int index, long l) {
                // Guards against the invalid position -1. Any other index is used directly on
                // items, because the adapter is filled from this same list.
                if (index == -1)
                    return;

                finishWithSelection((BasicNameValuePair)items.get(index), index);
            }
        });

        // The adapter is filled before setAdapter, so the first layout already shows the rows.
        adapter = new ChooseListAdapter(this);
        adapter.updateDataSource(items, defaultVal);

        listView.setAdapter(adapter);
    }
}
