/*
 * Converts dp to pixels using the display metrics of the given Resources.
 */
package com.ixtatec.assistant;

import android.content.res.Resources;
import android.util.TypedValue;

public class ResUtils {

    public static int dpToPx(Resources res, int dp) {
        // The float result is truncated; for example, 10 dp at density 1.5 gives 15.
        int pixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, res.getDisplayMetrics());
        return pixels;
    }
}
