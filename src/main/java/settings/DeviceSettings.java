package settings;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Values kept per device, apart from the app config: the terminal serial number read at login
 * and whether the first-run guide has been done.
 */
public class DeviceSettings {
    private static final String PrefsName = "fwyzl_device_settings";
    private static final String KeyTerminalSn = "TerminalSn";
    private static final String KeyGuideMark = "GuideMark";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PrefsName, Context.MODE_PRIVATE);
    }

    public static String getTerminalSn(Context context) {
        return prefs(context).getString(KeyTerminalSn, "");
    }

    public static void setTerminalSn(Context context, String terminalSn) {
        prefs(context).edit().putString(KeyTerminalSn, terminalSn == null ? "" : terminalSn).apply();
    }

    /** 0 until the guide has been done. */
    public static int getGuideMark(Context context) {
        return prefs(context).getInt(KeyGuideMark, 0);
    }

    public static void setGuideMark(Context context, int mark) {
        prefs(context).edit().putInt(KeyGuideMark, mark).apply();
    }
}
