/*
 * Null and zero-length text count as empty but whitespace does not; formatDecimal rounds
 * half-even, which is DecimalFormat's default.
 */
package com.zenvivik.digitalpressuregauge.util;

import java.text.DecimalFormat;

public class StringUtils {

    public static boolean isEmpty(String text) {
        return text == null || text.length() == 0;
    }

    /**
     * Three decimal places: 1.5 gives "1.500".
     */
    public static String formatDecimal(double value) {
        return new DecimalFormat("0.000").format(value);
    }
}
