/*
 * Converts dp to pixels and reads the screen size in pixels, both from the system display metrics.
 */
package abbi.io.abbisdk;

import android.content.res.Resources;
import android.graphics.Point;
import android.util.DisplayMetrics;

/**
 * Sizes from the display's metrics.
 */
public class ScreenUtils {
    public static int dpToPx(int dp) {
        // Rounds to the nearest pixel: at density 1.5, 15 dp is 22.5 and becomes 23.
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    public static Point getScreenSize() {
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        return new Point(metrics.widthPixels, metrics.heightPixels);
    }
}
