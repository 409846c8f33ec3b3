/*
 * Sends shop-server commands as XML and cloud-service requests as JSON over one shared OkHttp
 * client, and delivers every reply or failure to the caller on the main thread through a Handler.
 * Addresses come from AppConfig settings, falling back to system properties. An empty or
 * unparsable address fails the call at once without sending a request. Each request carries the
 * caller's tag, which cancelRequest matches by identity, and the callback of a cancelled call is
 * skipped. Non-2xx statuses are reported as failures with the status in the message.
 */
package http;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.telvebex.fwyzl.FWYZLApplication;
import com.telvebex.fwyzl.config.AppConfig;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Sends XML ClientCommand packets to the shop server and hands the reply to the caller on the
 * main thread.
 */
public class HttpClient {
    private static final String TAG = "HttpClient";
    /** System property read when the shop-server address setting is empty. */
    public static final String PROP_SERVER_URL = "fwyzl.server.url";
    /** Used when the cloud-service address setting is empty; falls back to fwyzl.server.url. */
    public static final String PROP_CLOUD_URL = "fwyzl.cloud.url";
    private static final String COMMAND_PATH = "ClientCommand";
    /**
     * Captures the encoding name from an XML declaration at the very start of the packet; for
     * example, <?xml version="1.0" encoding="gb2312"?> gives gb2312. Because of the ^ anchor,
     * leading whitespace prevents a match.
     */
    private static final Pattern XML_ENCODING = Pattern.compile("^<\\?xml[^>]*encoding=\"([^\"]+)\"");

    /**
     * One client serves all calls, so cancelRequest can find every call in its dispatcher.
     */
    private static final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .build();

    /**
     * POSTs the command to the shop server. The dog number goes along as a query parameter: a WAN
     * relay finds the shop by it. The flag is the screens' online/WAN switch; both ways reach
     * the one configured address.
     */
    public static void sendWanTelvebexHttpServerCommand(Object tag, boolean wanFlag, String dogNo, String command,
                                                        String cmdName, final HttpCallback callback, final boolean printCommand) {
        String baseUrl = shopServerUrl();
        HttpUrl url = baseUrl.isEmpty() ? null : HttpUrl.parse(joinUrl(baseUrl, COMMAND_PATH));
        // HttpUrl.parse also returns null for an unparsable address, so a malformed setting
        // reports the same message as a missing one.
        if (url == null) {
            final String msg = "未设置服务器地址";
            // The failure is posted rather than called directly, so the callback always runs on
            // the main thread and never before this method returns.
            post(() -> callback.onFailure(null, null, msg, null));
            return;
        }
        url = url.newBuilder()
                .addQueryParameter("cmd", cmdName)
                .addQueryParameter("dogNo", dogNo == null ? "" : dogNo)
                .build();
        if (printCommand) {
            Log.d(TAG, "send " + cmdName + ": " + command);
        }
        // The body bytes use the charset named in the XML declaration, so they match what that
        // declaration tells the server. A null command sends an empty body.
        Charset charset = xmlCharset(command);
        RequestBody body = RequestBody.create(MediaType.parse("text/xml; charset=" + charset.name()),
                command == null ? new byte[0] : command.getBytes(charset));
        Request request = new Request.Builder().url(url).post(body).tag(tag).build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(final Call call, final IOException e) {
                // A cancelled call ends here with an IOException, and returning early is what
                // keeps cancelRequest's promise that no callback runs.
                if (call.isCanceled()) {
                    return;
                }
                final String msg = e.getMessage() == null ? e.toString() : e.getMessage();
                post(() -> callback.onFailure(call, null, msg, e));
            }

            @Override
            public void onResponse(final Call call, final Response response) {
                String text;
                try {
                    // The body is read on the OkHttp thread because string() blocks. The finally
                    // block closes the response even when reading fails.
                    text = response.body() == null ? "" : response.body().string();
                } catch (IOException e) {
                    // A read error goes through onFailure, so it is reported like a network error,
                    // including the cancel check.
                    onFailure(call, e);
                    return;
                } finally {
                    response.close();
                }
                // This is checked after reading because cancelRequest may cancel the call while
                // its body is being read.
                if (call.isCanceled()) {
                    return;
                }
                if (printCommand) {
                    Log.d(TAG, "recv " + response.code() + ": " + text);
                }
                final String body = text;
                // A non-2xx reply reaches onFailure with the Response and a status message, but
                // the body text read above is only logged.
                if (!response.isSuccessful()) {
                    final String msg = "HTTP " + response.code() + " " + response.message();
                    post(() -> callback.onFailure(call, response, msg, null));
                    return;
                }
                // cacheResponse is non-null only for a reply served from a cache. No cache is set
                // on this client, so isFromCache is false.
                post(() -> callback.onSuccess(call, response, response.cacheResponse() != null, body));
            }
        });
    }

    /**
     * POSTs a JSON body to a cloud-service URL; a null callback ignores the reply.
     */
    public static void postJson(Object tag, String url, String json, final ResponseCallback callback) {
        HttpUrl httpUrl = url == null ? null : HttpUrl.parse(url);
        if (httpUrl == null) {
            // Without a callback nothing is reported, not even the missing address.
            if (callback != null) {
                final String msg = "未设置服务器地址";
                post(() -> callback.onFailure(msg, null, new HttpResponse(0, null)));
            }
            return;
        }
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json == null ? "" : json);
        Request request = new Request.Builder().url(httpUrl).post(body).tag(tag).build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                if (callback == null || call.isCanceled()) {
                    return;
                }
                final String msg = e.getMessage() == null ? e.toString() : e.getMessage();
                post(() -> callback.onFailure(msg, e, new HttpResponse(0, null)));
            }

            @Override
            public void onResponse(Call call, Response response) {
                final HttpResponse reply;
                try {
                    // Status and body are copied into an HttpResponse before the response is
                    // closed, so the callback can use them later on the main thread.
                    reply = new HttpResponse(response.code(), response.body() == null ? "" : response.body().string());
                } catch (IOException e) {
                    onFailure(call, e);
                    return;
                } finally {
                    response.close();
                }
                if (callback == null || call.isCanceled()) {
                    return;
                }
                // For example, status 200 passes the body to onSuccess, while 404 calls onFailure
                // with "HTTP 404" and the reply holding the server's text.
                if (reply.getCode() < 200 || reply.getCode() >= 300) {
                    final String msg = "HTTP " + reply.getCode();
                    post(() -> callback.onFailure(msg, null, reply));
                    return;
                }
                post(() -> callback.onSuccess(reply.getBody(), reply));
            }
        });
    }

    /**
     * Cancels every queued or running call sent with this tag; their callbacks are not called.
     */
    public static void cancelRequest(Object tag) {
        if (tag == null) {
            return;
        }
        // Both queued and running calls are checked, which covers calls not yet started as well as
        // those in flight.
        for (Call call : client.dispatcher().queuedCalls()) {
            // The comparison is by identity, so only the exact tag object matches; an equal but
            // distinct object cancels nothing.
            if (tag == call.request().tag()) {
                call.cancel();
            }
        }
        for (Call call : client.dispatcher().runningCalls()) {
            if (tag == call.request().tag()) {
                call.cancel();
            }
        }
    }

    /** The shop-server address setting, or the fwyzl.server.url property when it is empty. */
    public static String shopServerUrl() {
        AppConfig config = appConfig();
        String url = config == null ? null : config.ServerUrl;
        // The setting wins when it has non-blank text. The result is trimmed and never null, and
        // it is empty when neither value is set.
        return firstNonEmpty(url, System.getProperty(PROP_SERVER_URL));
    }

    /** The cloud-service address setting, or the fwyzl.cloud.url / fwyzl.server.url property. */
    public static String cloudServiceUrl() {
        AppConfig config = appConfig();
        String url = config == null ? null : config.CloudServerUrl;
        // For example, with no cloud setting and only fwyzl.server.url set, cloud calls go to the
        // shop-server property address.
        return firstNonEmpty(url, firstNonEmpty(System.getProperty(PROP_CLOUD_URL), System.getProperty(PROP_SERVER_URL)));
    }

    /** base + "/" + path with exactly one slash between them. */
    public static String joinUrl(String base, String path) {
        String b = base.endsWith("/") ? base.substring(0, base.length() - 1) : base;
        String p = path.startsWith("/") ? path.substring(1) : path;
        return b + "/" + p;
    }

    private static void post(Runnable runnable) {
        // Each post creates a Handler on the main Looper. Runnables posted from one thread run in
        // the order they were posted.
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    private static AppConfig appConfig() {
        try {
            // If getAppConfig throws a RuntimeException, null is returned, so the address lookups
            // fall back to the system properties.
            return FWYZLApplication.getAppConfig();
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static String firstNonEmpty(String value, String fallback) {
        // Blank counts as empty, so "  " falls through to the fallback.
        if (value != null && !value.trim().isEmpty()) {
            return value.trim();
        }
        return fallback == null ? "" : fallback.trim();
    }

    // The packet is sent in the encoding its XML declaration names (gb2312 for ClientCommand).
    private static Charset xmlCharset(String command) {
        if (command != null) {
            Matcher m = XML_ENCODING.matcher(command);
            if (m.find()) {
                try {
                    // An unknown or illegal charset name throws here, and the packet is then sent
                    // as UTF-8.
                    return Charset.forName(m.group(1));
                } catch (RuntimeException ignore) {
                }
            }
        }
        return Charset.forName("UTF-8");
    }
}
