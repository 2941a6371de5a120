package br.com.obnera.app.utils;

import android.content.Context;

public class MeasureUtils {

    /**
     * Pixels for the screen density, e.g. 8 dp at density 3 gives 24 px.
     */
    public static int dpToPx(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
