package com.telvebex.fwyzl.activity.shangrui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.telvebex.fwyzl.activity.share.BaseActivity;

import printer.Printer;

/**
 * Base of the screens that use the Shangrui terminal's built-in printer: opens it once the
 * screen is created and hands it over in onConnected.
 */
public abstract class ShangruiBaseActivity extends BaseActivity {

    /** message: why the printer could not be opened (success false). */
    public abstract void onConnected(boolean success, Printer printer, String message);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Posted, so the subclass's onCreate has set up its views first.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing())
                    onConnected(true, new Printer(), "");
            }
        });
    }
}
