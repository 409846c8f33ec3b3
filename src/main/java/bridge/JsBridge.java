package bridge;

import android.webkit.JavascriptInterface;
import android.webkit.WebView;

/**
 * The object a SaaS page sees as window.JsBridge. Calls arrive on a WebView thread and are passed
 * to the listener on the UI thread.
 */
public class JsBridge {

    public interface JsBridgeTokenListener {
        void saveToken(String token);
    }

    private final WebView webView;
    private final JsBridgeTokenListener tokenListener;

    public JsBridge(WebView webView, JsBridgeTokenListener tokenListener) {
        this.webView = webView;
        this.tokenListener = tokenListener;
    }

    /** The page hands over a renewed mcToken. */
    @JavascriptInterface
    public void saveToken(final String token) {
        if (tokenListener == null)
            return;
        webView.post(new Runnable() {
            @Override
            public void run() {
                tokenListener.saveToken(token);
            }
        });
    }
}
