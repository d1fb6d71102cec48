/*
 * Scales dp by the system display density, so no Context is needed: 8 dp gives 16 px at density 2.
 */
package com.zenvivik.digitalpressuregauge.util;

import android.content.res.Resources;

public class DensityUtils {

    public static float dp2px(float dp) {
        return dp * Resources.getSystem().getDisplayMetrics().density;
    }
}
