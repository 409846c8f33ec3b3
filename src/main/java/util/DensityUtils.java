/*
 * Converts dp to pixels with the density init stores; density 1 until init runs.
 */
package util;

import android.content.Context;

public class DensityUtils {

    private static float density = 1.0f;

    public static void init(Context context) {
        density = context.getResources().getDisplayMetrics().density;
    }

    public static int dp2px(float dp) {
        // Adding 0.5 before truncating rounds to nearest, e.g. 10 dp at density 2.75 gives 27.5 +
        // 0.5 = 28.
        return (int) (dp * density + 0.5f);
    }
}
