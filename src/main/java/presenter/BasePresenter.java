package presenter;

import android.content.Context;

import com.telvebex.fwyzl.FWYZLApplication;
import com.telvebex.fwyzl.config.AppConfig;

import java.util.LinkedHashMap;
import java.util.Map;

import http.HttpClient;
import http.RequestContext;
import util.AppUtil;

/**
 * Base of the presenters that call the cloud service. The six getters are one thing under the
 * names the presenters use: the cloud-service address setting (or the fwyzl.cloud.url /
 * fwyzl.server.url property when it is empty) with the device and shop headers.
 */
public class BasePresenter {

    protected RequestContext getRequestContext(Context context) {
        Map<String, String> headers = new LinkedHashMap<>();
        headers.put("DevSerial", AppUtil.getUniqueNo(context));
        AppConfig config = FWYZLApplication.getAppConfig();
        headers.put("DogNo", config == null || config.DogNo == null ? "" : config.DogNo);
        return new RequestContext(HttpClient.cloudServiceUrl(), headers);
    }

    protected RequestContext requestContext(Context context) {
        return getRequestContext(context);
    }

    protected RequestContext getServerUrl(Context context) {
        return getRequestContext(context);
    }

    protected RequestContext getServiceUrl(Context context) {
        return getRequestContext(context);
    }

    protected RequestContext getHeaders(Context context) {
        return getRequestContext(context);
    }

    protected RequestContext getDeviceId(Context context) {
        return getRequestContext(context);
    }
}
