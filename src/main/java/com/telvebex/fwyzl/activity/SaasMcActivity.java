/*
 * Opens one of several web management pages in a WebView, chosen by the urlType extra, and signs
 * the user in through a cookie. resolveUrl maps urlType to a page under the cloud service URL and
 * stores it in the static currentUrl, which later sets both the cookie domain and which links stay
 * in the app. Before the first load, the login user's mc token is written as an mcToken cookie for
 * currentUrl's host. JsBridge, registered under the name JsBridge, can pass a new token to
 * saveToken, which writes the cookie again.
 */
package com.telvebex.fwyzl.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.telvebex.core.domain.PosCashier;
import com.telvebex.fwyzl.activity.share.BaseActivity;
import com.telvebex.fwyzl.saas.R;

import bridge.JsBridge;
import http.HttpClient;
import util.StringUtils;

public class SaasMcActivity extends BaseActivity implements JsBridge.JsBridgeTokenListener {

    private WebView webView;
    private JsBridge jsBridge;

    private String urlType;
    private String title;
    /**
     * Static, so every instance shares the value and it survives between launches; an urlType that
     * matches no branch leaves the previous value in place.
     */
    private static String currentUrl = StringUtils.emptyString();

    // Strips the scheme, path and port, leaving the host part of the url
    private String extractHost (String url) {
        url = url.replace("http://", "")
                .replace("https://", "");
        if (url.contains("/")) {
            url = url.substring(0, url.indexOf('/'));
        }
        if (url.contains(":")) {
            url = url.substring(0, url.indexOf(':'));
        }
        return url;
    }

    private void resolveUrl() {
        Intent intent = getIntent();
        urlType = intent.getStringExtra("urlType");
        title = intent.getStringExtra("title");

        PosCashier posCashier = application.getLoginUser().getCashier();

        if ("WaiterOrderDashboardForApp".equals(urlType)){
            currentUrl = HttpClient.joinUrl(HttpClient.cloudServiceUrl(), "mc/Waiter/WaiterOrderDashboardForApp.html");
        }
        else if ("WaiterFwyzlAppStatistical".equals(urlType)) {

            // The statistics page needs the cash-register-report permission. Without it,
            // currentUrl is cleared and a message is shown, but onCreate still goes on to set the
            // cookie and call loadUrl.
            if (posCashier.hasCheckCashRegisterReportAuth()) {
                currentUrl = HttpClient.joinUrl(HttpClient.cloudServiceUrl(), "mc/Waiter/WaiterFwyzlAppStatistical.html");
            }
            else {
                currentUrl = StringUtils.emptyString();
                showToastOrMsgBox(R.string.no_auth_check_cash_register_report);
            }
        }
        else if ("WaiterFwyzlAppStatisticalSkMode".equals(urlType)) {
            currentUrl = HttpClient.joinUrl(HttpClient.cloudServiceUrl(), "mc/Waiter/WaiterFwyzlAppStatisticalSkMode.html");
        }
    }

    private void loadUrl() {
        webView.loadUrl(currentUrl);
    }

    private void setMcCookie(String token) {
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        cookieManager.acceptCookie();
        cookieManager.setAcceptThirdPartyCookies(webView, true);
        String host = extractHost(currentUrl);
        // The cookie is scoped to currentUrl's host with path /, so every page on that host sends
        // mcToken; flush writes the cookie store out so the value is kept.
        String cookieStr = String.format("mcToken=%s;domain=%s;path=/", token, host);
        cookieManager.setCookie(currentUrl, cookieStr);
        cookieManager.flush();
    }

    public static void actionStartForResult(Context context, String urlType, String title,  int requestCode) {
        Intent intent = new Intent(context, SaasMcActivity.class);
        intent.putExtra("urlType", urlType);
        intent.putExtra("title", title);
        Activity activity = (Activity) context;
        activity.startActivityForResult(intent, requestCode);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_saas_mc);

        resolveUrl();
        initToolbar(title);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        webView = new WebView(this.getApplicationContext());
        webView.setLayoutParams(layoutParams);
        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.container);
        linearLayout.addView(webView);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSupportZoom(false);
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowContentAccess(true);

        webView.setWebViewClient(new WebViewClient () {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Links on the same host as currentUrl stay inside the WebView, and any other host
                // goes to the system through ACTION_VIEW. Returning true in both cases means the
                // WebView never loads the URL by itself.
                if (extractHost(url).equals(extractHost(currentUrl))) {
                    view.loadUrl(url);
                } else {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                }
                return true;
            }
        });

        // This activity is passed as the token listener, so JsBridge can call saveToken on it.
        jsBridge = new JsBridge(webView, this);
        webView.addJavascriptInterface(jsBridge, "JsBridge");

        // The cookie is set before loadUrl, so the first page request already carries the token.
        setMcCookie(application.getLoginUser().getMcToken());
        loadUrl();
    }

    @Override
    protected void onDestroy() {
        if (webView != null) {
            ViewParent parent = webView.getParent();
            if (parent != null) {
                ((ViewGroup) parent).removeView(webView);
            }
            webView.stopLoading();
            // JavaScript is turned off and the view is detached and stopped before destroy, so
            // pages can no longer run scripts while the WebView is released.
            webView.getSettings().setJavaScriptEnabled(false);
            webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
            webView.clearHistory();
            webView.clearView();
            webView.removeAllViews();
            webView.destroy();
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    public void saveToken(String token) {
        // Scopes the new token to currentUrl's host again; because the name, domain and path
        // match, it replaces the cookie set in onCreate.
        setMcCookie(token);
    }
}
