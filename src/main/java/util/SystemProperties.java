package util;

import android.content.Context;

import java.lang.reflect.Method;

/**
 * Reads Android system properties (ro.product.brand, ro.serialno…) through the hidden
 * android.os.SystemProperties.
 */
public class SystemProperties {

    /**
     * The property's value, or "" when it is not set or cannot be read.
     */
    public static String get(Context context, String key) {
        try {
            Class<?> cls = Class.forName("android.os.SystemProperties");
            Method get = cls.getMethod("get", String.class, String.class);
            Object value = get.invoke(null, key, StringUtils.emptyString());
            return value == null ? StringUtils.emptyString() : value.toString();
        } catch (Exception e) {
            return StringUtils.emptyString();
        }
    }
}
