package e1;

import java.util.Map;

import http.HttpClient;
import http.ResponseCallback;
import util.JsonUtil;

/**
 * The online-pay calls of the cloud service: POST &lt;cloud address&gt;/api/pay/&lt;op&gt; with a
 * JSON body. The address is the cloud-service setting.
 */
public class PayApi {
    public static final String OpQrcode = "qrcode";
    public static final String OpBarcode = "barcode";
    public static final String OpQuery = "query";
    public static final String OpClose = "close";

    private static final String PathPrefix = "api/pay/";

    /** tag: cancels the call with HttpClient.cancelRequest(tag). The reply comes on the main thread. */
    public void post(Object tag, String op, Map<String, Object> request, ResponseCallback callback) {
        String baseUrl = HttpClient.cloudServiceUrl();
        String url = baseUrl.isEmpty() ? null : HttpClient.joinUrl(baseUrl, PathPrefix + op);
        HttpClient.postJson(tag, url, JsonUtil.toJson(request), callback);
    }
}
