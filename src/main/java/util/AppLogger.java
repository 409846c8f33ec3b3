/*
 * Writes a debug-level log line under tag, with the message passed through
 * StringUtils.notNullString.
 */
package util;

import android.util.Log;

public class AppLogger {

    public static void LogD(String tag, String msg) {
        Log.d(tag, StringUtils.notNullString(msg));
    }
}
