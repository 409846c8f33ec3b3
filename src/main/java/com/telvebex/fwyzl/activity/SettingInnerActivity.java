/*
 * Settings screen that only shows DogNo: onCreate inflates its layout, binds the views and wires
 * toolbar navigation to saveSettings, then loadDogNo fills the row and calls the base refresh.
 * Back attempts also save before returning false.
 */
package com.telvebex.fwyzl.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.telvebex.fwyzl.activity.share.SettingBaseActivity;
import com.telvebex.fwyzl.saas.R;

public class SettingInnerActivity extends SettingBaseActivity {

    private void loadDogNo() {
        // DogNo is set as stored, without the empty-text fallback used in SettingActivity.
        dogNoView.setContent(getAppConfig().DogNo);
        refreshAllSettings();
    }

    @Override
    protected boolean isBackAllowed() {
        saveSettings();
        return false;
    }

    public static void actionStartForResult(Context context, int request) {
        // context must be an Activity, or the cast throws ClassCastException.
        Intent starter = new Intent(context, SettingInnerActivity.class);
        ((Activity)context).startActivityForResult(starter, request);
    }

    protected void readIntent() {
        getIntent();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_setting_inner);
        bindUI();
        readIntent();

        initToolbar(null)
                .setNavigationOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                saveSettings();
                            }
                        });

        loadDogNo();
    }
}
