/*
 * Formats epoch milliseconds as local date-time text, and left-pads text with spaces so that it
 * ends at a column width.
 */
package com.ixderio.haifu.haifu.base.component.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class StringUtils {

    public static String getTimeForString(long time) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(time));
    }

    /**
     * Right-aligns text in a receipt column of width characters.
     */
    public static String getContentText(String text, int width) {
        StringBuilder builder = new StringBuilder();
        // Pads only when the text is shorter than the width: "12.5" at width 8 gets four spaces,
        // and text of width characters or more comes back unchanged, not cut.
        for (int i = text.length(); i < width; i++) {
            builder.append(' ');
        }
        return builder.append(text).toString();
    }
}
