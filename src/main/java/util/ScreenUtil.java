/*
 * Caches the display width in pixels; zero until init runs.
 */
package util;

import android.content.Context;

public class ScreenUtil {

    public static int screenWidth;

    public static void init(Context context) {
        screenWidth = context.getResources().getDisplayMetrics().widthPixels;
    }
}
