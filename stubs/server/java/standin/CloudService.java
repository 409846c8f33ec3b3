// Stand-in for the shop server and the cloud service, used by tests and the start command.
// Not part of the app. This file: the cloud service's JSON calls (every path but /ClientCommand).
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Answers the app's cloud-service calls: POST /api/... with a JSON body, replying
 * {"BizCode":1|0,"Message":"...","Data":...}. Each call is a {@link Call} registered under its
 * path; register further calls with {@link #on}. GET requests are the pages and pictures
 * registered with {@link #page} under a path prefix.
 */
public class CloudService implements HttpHandler {
    /** One cloud call: the reply to a request body, computed from the shop's state. */
    public interface Call {
        JsonObject answer(ShopData data, JsonObject request);
    }

    /** One page or picture: the reply to a GET request, computed from the shop's state. */
    public interface Page {
        Served answer(ShopData data, HttpExchange request);
    }

    /** A GET reply: status, content type and body. */
    public static class Served {
        final int status;
        final String contentType;
        final byte[] body;

        public Served(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        /** An HTML page in UTF-8. */
        public static Served html(int status, String html) {
            return new Served(status, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
        }
    }

    private final ShopData data;
    private final Map<String, Call> calls = new LinkedHashMap<>();
    private final Map<String, Page> pages = new LinkedHashMap<>();
    /** Client reports received (api/client/report), newest last. */
    public final List<JsonObject> clientReports = new ArrayList<>();

    public CloudService(ShopData data) {
        this.data = data;
        on("api/client/report", (d, req) -> {
            if (!d.dogNo.equals(str(req, "DogNo"))) {
                return fail("门店号不存在");
            }
            clientReports.add(req);
            return ok("", JsonNull.INSTANCE);
        });
    }

    /** Registers the call answered at /path. */
    public CloudService on(String path, Call call) {
        calls.put(path.startsWith("/") ? path.substring(1) : path, call);
        return this;
    }

    /** Registers the page answered at GET /prefix... */
    public CloudService page(String prefix, Page page) {
        pages.put(prefix.startsWith("/") ? prefix.substring(1) : prefix, page);
        return this;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        path = path.startsWith("/") ? path.substring(1) : path;
        if ("GET".equals(exchange.getRequestMethod())) {
            for (Map.Entry<String, Page> page : pages.entrySet()) {
                if (path.startsWith(page.getKey())) {
                    Served served;
                    synchronized (data) {
                        served = page.getValue().answer(data, exchange);
                    }
                    exchange.getResponseHeaders().set("Content-Type", served.contentType);
                    exchange.sendResponseHeaders(served.status, served.body.length);
                    try (OutputStream os = exchange.getResponseBody()) {
                        os.write(served.body);
                    }
                    return;
                }
            }
        }
        byte[] body;
        try (InputStream in = exchange.getRequestBody()) {
            body = in.readAllBytes();
        }
        Call call = calls.get(path);
        int status = 200;
        JsonObject reply;
        if (call == null) {
            status = 404;
            reply = fail("没有这个接口:" + path);
        } else {
            JsonObject request;
            try {
                String text = new String(body, StandardCharsets.UTF_8).trim();
                JsonElement parsed = text.isEmpty() ? new JsonObject() : JsonParser.parseString(text);
                request = parsed.isJsonObject() ? parsed.getAsJsonObject() : new JsonObject();
            } catch (RuntimeException e) {
                request = null;
            }
            if (request == null) {
                reply = fail("请求格式错误");
            } else {
                synchronized (data) {
                    reply = call.answer(data, request);
                }
            }
        }
        byte[] out = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    public static JsonObject ok(String message, JsonElement payload) {
        JsonObject o = new JsonObject();
        o.addProperty("BizCode", 1);
        o.addProperty("Message", message);
        o.add("Data", payload);
        return o;
    }

    public static JsonObject fail(String message) {
        JsonObject o = new JsonObject();
        o.addProperty("BizCode", 0);
        o.addProperty("Message", message);
        o.add("Data", JsonNull.INSTANCE);
        return o;
    }

    public static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }
}
