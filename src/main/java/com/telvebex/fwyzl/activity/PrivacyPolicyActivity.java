/*
 * Shows the privacy policy page in a WebView inside a dialog-style activity and records that the
 * user accepted it. The WebView is built in code from the application context, added to the
 * container layout and loaded with caching off. It is detached and destroyed in onDestroy.
 * Pressing OK sets the ReadPrivacyPolicy flag in the app config, saves the config and closes the
 * screen.
 */
package com.telvebex.fwyzl.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.telvebex.fwyzl.activity.share.BaseDialogActivity;
import com.telvebex.fwyzl.saas.R;

public class PrivacyPolicyActivity extends BaseDialogActivity {

    private WebView webView;

    private void readIntent() {
        getIntent();
    }

    private void onOkClick(View view) {
        ok();
    }

    private void loadPolicyUrl() {
        webView.loadUrl("https://master.vendor.example/privacy-policy-umengonly.html");
    }

    public static void actionStartForResult(Context context, int requestCode) {
        Intent intent = new Intent(context, PrivacyPolicyActivity.class);
        Activity activity = (Activity)context;
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected boolean handleBackPressed() {
        // Back first walks the WebView history and returns false after each step, which keeps the
        // screen open. It returns true only when there is no earlier page, leaving the next step
        // to BaseDialogActivity.
        if (webView.canGoBack()) {
            webView.goBack();
        }
        else {
            return true;
        }
        return false;
    }

    public void ok() {
        // The flag is saved before finish, so the acceptance is stored in the app config and not
        // only in memory.
        getAppConfig().ReadPrivacyPolicy = true;
        saveAppConfig();
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy_policy);
        readIntent();
        findViewById(R.id.btnOk).setOnClickListener(this::onOkClick);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        webView = new WebView(this.getApplicationContext());
        webView.setLayoutParams(layoutParams);
        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.container);
        linearLayout.addView(webView);
        WebSettings webSettings = webView.getSettings();
        webSettings.setSupportZoom(false);
        // 关闭缓存模式
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        webView.setWebChromeClient(webChromeClient);
        webView.setWebViewClient(new WebViewClient () {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every link, whatever its host, loads in this same WebView; returning true stops
                // the default handling of the URL.
                view.loadUrl(url);
                return true;
            }
        });

        loadPolicyUrl();
    }

    @Override
    protected void onDestroy() {

        if (webView != null) {
            // The WebView is removed from its parent layout and stopped before destroy, so it is
            // out of the view hierarchy when it is released.
            ViewParent parent = webView.getParent();
            if (parent != null) {
                ((ViewGroup) parent).removeView(webView);
            }
            webView.stopLoading();
            webView.clearHistory();
            webView.clearView();
            webView.removeAllViews();
            webView.destroy();
        }

        super.onDestroy();
    }

    private WebChromeClient webChromeClient = new WebChromeClient();

}
