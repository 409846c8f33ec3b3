package http;

import okhttp3.Call;
import okhttp3.Response;

/**
 * Reply of a shop-server command sent by HttpClient, delivered on the main thread.
 * response is null when no reply arrived.
 */
public interface HttpCallback {
    void onSuccess(Call call, Response response, boolean isFromCache, String body);

    void onFailure(Call call, Response response, String errMsg, Exception e);
}
