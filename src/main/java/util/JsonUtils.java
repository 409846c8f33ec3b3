package util;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lenient readers for org.json objects: a missing key or a value of another type gives the default.
 */
public class JsonUtils {

    public static int getInt(JSONObject json, String key, int defaultValue) {
        if (json == null || key == null || json.isNull(key)) {
            return defaultValue;
        }
        return json.optInt(key, defaultValue);
    }

    /**
     * The value as text; "" when the key is missing or null.
     */
    public static String getString(JSONObject json, String key) {
        if (json == null || key == null || json.isNull(key)) {
            return StringUtils.emptyString();
        }
        return json.optString(key, StringUtils.emptyString());
    }

    /**
     * The array under key, or null when the key is missing or does not hold an array.
     */
    public static JSONArray getJSONArray(JSONObject json, String key) {
        if (json == null || key == null) {
            return null;
        }
        return json.optJSONArray(key);
    }
}
