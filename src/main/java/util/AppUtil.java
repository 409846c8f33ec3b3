/*
 * Static helpers for app and request identity: the installed version name, a per-install device
 * number, and an MD5 request signature. getUniqueNo prefers the system ANDROID_ID and otherwise
 * falls back to a random id kept in its own private preferences file. genSign joins the parameters
 * in iteration order, adds the suffix, and hashes the text with md5UpperHex.
 */
package util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.provider.Settings;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.UUID;

public class AppUtil {

    private static final String PrefsName = "app_util";
    private static final String KeyUniqueNo = "UniqueNo";

    public static String getVersionName(Context context) {
        try {
            String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return StringUtils.notNullString(name);
        } catch (PackageManager.NameNotFoundException e) {
            return StringUtils.emptyString();
        }
    }

    /**
     * The device's ANDROID_ID; where there is none, a random id made once and kept in the app's
     * preferences, so the number stays the same for this install.
     */
    public static String getUniqueNo(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (!StringUtils.isNullOrTrimEmpty(androidId)) {
            return androidId;
        }
        SharedPreferences prefs = context.getSharedPreferences(PrefsName, Context.MODE_PRIVATE);
        String uniqueNo = prefs.getString(KeyUniqueNo, null);
        if (StringUtils.isNullOrTrimEmpty(uniqueNo)) {
            // The dashes are stripped, leaving 32 hex characters.
            uniqueNo = UUID.randomUUID().toString().replace("-", "");
            // apply writes to disk in the background, but later reads through these preferences in
            // this process already see the new value.
            prefs.edit().putString(KeyUniqueNo, uniqueNo).apply();
        }
        return uniqueNo;
    }

    /**
     * MD5, upper-case hex, of "k1=v1&k2=v2..." (in the map's order, a TreeMap keeps the keys
     * sorted) followed by suffix, e.g. "&skey=KEY".
     */
    public static String genSign(Map<String, String> params, String suffix) {
        StringBuilder builder = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            // The separator goes before every pair except the first, so the text never starts with
            // '&'.
            if (builder.length() > 0) {
                builder.append('&');
            }
            // Keys and values are not escaped, so an '&' or '=' inside a value goes into the
            // signed text unchanged.
            builder.append(entry.getKey()).append('=').append(StringUtils.notNullString(entry.getValue()));
        }
        builder.append(StringUtils.notNullString(suffix));
        return md5UpperHex(builder.toString());
    }

    private static String md5UpperHex(String text) {
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            byte[] digest = md5.digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            // b & 0xff turns the signed byte into the range 0 to 255, so a negative byte still
            // prints as two digits (-1 gives FF); the 16-byte digest gives 32 characters.
            for (byte b : digest) {
                hex.append(String.format("%02X", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this failure is rethrown unchecked instead
            // of being declared.
            throw new IllegalStateException(e);
        }
    }
}
