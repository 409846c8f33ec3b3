package http;

import java.util.Collections;
import java.util.Map;

/**
 * Where and as whom a cloud-service call is made: the service's base address and the headers
 * that identify the device and the shop.
 */
public class RequestContext {
    public final String BaseUrl;
    public final Map<String, String> Headers;

    public RequestContext(String baseUrl, Map<String, String> headers) {
        BaseUrl = baseUrl;
        Headers = Collections.unmodifiableMap(headers);
    }

    /** BaseUrl + "/" + path; "" when no address is set. */
    public String url(String path) {
        return BaseUrl.isEmpty() ? "" : HttpClient.joinUrl(BaseUrl, path);
    }
}
