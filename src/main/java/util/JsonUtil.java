/*
 * Parses cloud replies into Rslt or RsltCs envelopes with one shared Gson. Each public envelope
 * method picks a payload type, either the element class or a List of it, and hands it to one of
 * two private builders. A builder parses the text with parseObject, reads the status fields
 * leniently through getInt and getString, and converts the payload with parseData. Text that
 * cannot be read yields an error envelope instead of an exception, and a payload that fails to
 * convert turns a success reply into a failure.
 */
package util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.telvebex.core.domain.Rslt;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import telvebex.model.system.RsltCs;

/**
 * Gson-based JSON helper. Cloud replies come in two envelopes:
 * Rslt (keys "BizCode", "AccessCode", "Message", "Data", as BaseJsonRsltV2 reads them) and
 * RsltCs (keys "code", "msg", "val", as BaseJsonRslt reads them). Both count 1 as success.
 */
public class JsonUtil {

    /**
     * Message set when the whole text is not a JSON object.
     */
    private static final String ParseError = "解析失败";
    /**
     * Message set when only the payload fails to convert.
     */
    private static final String ParseDataError = "解析数据失败";

    /**
     * Shared by the static toJson and fromJson and by callers of defaultInstance.
     */
    private static final JsonUtil instance = new JsonUtil();

    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();

    public static JsonUtil defaultInstance() {
        return instance;
    }

    public static String toJson(Object obj) {
        return instance.gson.toJson(obj);
    }

    /**
     * Throws JsonParseException when the text is not JSON of that shape; null text gives null.
     */
    public static <T> T fromJson(String json, Class<T> cls) {
        return instance.gson.fromJson(json, cls);
    }

    public <T> List<T> fromJsonArray(String json, Class<T> cls) {
        // getParameterized builds List<cls> at runtime so Gson knows the element type; a bare
        // List.class would give map elements.
        return gson.fromJson(json, TypeToken.getParameterized(List.class, cls).getType());
    }

    public <T> Rslt<T> fromJsonRsltObject(String json, Class<T> cls) {
        return fromJsonRslt(json, cls, false);
    }

    /**
     * A missing or null "Data" gives an empty list.
     */
    public <T> Rslt<List<T>> fromJsonRsltArray(String json, Class<T> cls) {
        return fromJsonRslt(json, TypeToken.getParameterized(List.class, cls).getType(), true);
    }

    public <T> RsltCs<T> fromJsonRsltCsObject(String json, Class<T> cls) {
        return fromJsonRsltCs(json, cls, false);
    }

    /**
     * A missing or null "val" gives an empty list.
     */
    public <T> RsltCs<List<T>> fromJsonRsltCsArray(String json, Class<T> cls) {
        return fromJsonRsltCs(json, TypeToken.getParameterized(List.class, cls).getType(), true);
    }

    private <T> Rslt<T> fromJsonRslt(String json, Type dataType, boolean isList) {
        Rslt<T> rslt = new Rslt<>();
        JsonObject jobj = parseObject(json);
        if (jobj == null) {
            return rslt.bizErrorRslt(ParseError);
        }
        rslt.setBizCode(getInt(jobj, "BizCode", 0));
        // AccessCode falls back on the BizCode, e.g. {"BizCode":1} gives AccessCode 1 and
        // {"BizCode":0} gives 0, so a reply without the key keeps its success.
        rslt.setAccessCode(getInt(jobj, "AccessCode", rslt.getBizCode() == 1 ? 1 : 0));
        rslt.setMessage(getString(jobj, "Message"));
        // Data is read whatever the BizCode, so failure replies keep theirs too.
        try {
            rslt.setData(this.<T>parseData(jobj.get("Data"), dataType, isList));
        } catch (RuntimeException e) {
            // Only a reply that still counts as success is rewritten; a failure reply keeps its
            // own code and message.
            if (rslt.isDefaultBizSuccess()) {
                rslt.bizErrorRslt(ParseDataError);
            }
        }
        return rslt;
    }

    private <T> RsltCs<T> fromJsonRsltCs(String json, Type dataType, boolean isList) {
        RsltCs<T> rslt = new RsltCs<>();
        JsonObject jobj = parseObject(json);
        if (jobj == null) {
            // Code 0 marks the reply as failed, since 1 is success.
            rslt.setCode(0);
            rslt.setMsg(ParseError);
            return rslt;
        }
        rslt.setCode(getInt(jobj, "code", 0));
        rslt.setMsg(getString(jobj, "msg"));
        try {
            rslt.setVal(this.<T>parseData(jobj.get("val"), dataType, isList));
        } catch (RuntimeException e) {
            if (rslt.isDefaultBizSuccess()) {
                rslt.setCode(0);
                rslt.setMsg(ParseDataError);
            }
        }
        return rslt;
    }

    @SuppressWarnings("unchecked")
    private <T> T parseData(JsonElement data, Type dataType, boolean isList) {
        // A missing key and an explicit JSON null are treated alike.
        if (data == null || data.isJsonNull()) {
            return isList ? (T) new ArrayList<Object>() : null;
        }
        // A String payload may come as an object or array; it is handed over as its JSON text.
        if (dataType == String.class && !data.isJsonPrimitive()) {
            return (T) data.toString();
        }
        // A payload of the wrong shape throws JsonSyntaxException, a RuntimeException, which both
        // builders catch.
        return gson.fromJson(data, dataType);
    }

    private static JsonObject parseObject(String json) {
        if (json == null) {
            return null;
        }
        try {
            JsonElement element = JsonParser.parseString(json);
            // A top-level array or primitive is not an envelope, so it is handled like unparseable
            // text.
            return element.isJsonObject() ? element.getAsJsonObject() : null;
        } catch (JsonParseException e) {
            return null;
        }
    }

    private static int getInt(JsonObject jobj, String key, int defaultValue) {
        JsonElement element = jobj.get(key);
        // Objects, arrays and null give the default; a numeric string such as "1" still reads as
        // 1, while "abc" or true gives the default through the caught exception.
        if (element == null || !element.isJsonPrimitive()) {
            return defaultValue;
        }
        try {
            return element.getAsInt();
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    private static String getString(JsonObject jobj, String key) {
        JsonElement element = jobj.get(key);
        if (element == null || element.isJsonNull()) {
            return null;
        }
        // An object or array under the key is kept as its JSON text instead of being dropped.
        return element.isJsonPrimitive() ? element.getAsString() : element.toString();
    }
}
