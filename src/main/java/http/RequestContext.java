package http;

/**
 * Where a cloud-service call is made: the service's base address.
 */
public class RequestContext {
    public final String BaseUrl;

    public RequestContext(String baseUrl) {
        BaseUrl = baseUrl == null ? "" : baseUrl;
    }

    /** BaseUrl + "/" + path; "" when no address is set. */
    public String url(String path) {
        return BaseUrl.isEmpty() ? "" : HttpClient.joinUrl(BaseUrl, path);
    }
}
