/*
 * Screen that sets its layout, titles its toolbar with the "about" string, and fills in the app
 * name and the version name prefixed with "v".
 */
package com.telvebex.fwyzl.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.telvebex.fwyzl.activity.share.BaseActivity;
import com.telvebex.fwyzl.saas.R;

import util.AppUtil;

/**
 * Shows the app's name and version.
 */
public class AboutActivity extends BaseActivity {

    /**
     * The context is cast to Activity, so this must be called from an Activity; requestCode comes
     * back to that Activity's onActivityResult when this screen closes.
     */
    public static void actionStartForResult(Context context, int requestCode) {
        Intent intent = new Intent(context, AboutActivity.class);
        ((Activity) context).startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        initToolbar(getString(R.string.about));
        ((TextView) findViewById(R.id.tvAppName)).setText(getString(R.string.app_name));
        // A version name of 1.2.3 is shown as v1.2.3, as in the drawer.
        ((TextView) findViewById(R.id.tvVersion)).setText(String.format("v%s", AppUtil.getVersionName(this)));
    }
}
