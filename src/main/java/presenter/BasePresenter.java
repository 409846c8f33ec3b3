package presenter;

import android.content.Context;

import http.HttpClient;
import http.RequestContext;

/**
 * Base of the presenters that call the cloud service. The six getters are one thing under the
 * names the presenters use: where the cloud service is (its address setting, or the
 * fwyzl.cloud.url / fwyzl.server.url property when that is empty).
 */
public class BasePresenter {

    protected RequestContext getRequestContext(Context context) {
        return new RequestContext(HttpClient.cloudServiceUrl());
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
