/*
 * Formats a wall-clock time in milliseconds as local date and time for display.
 */
package com.seltera.sentinel;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

final class TimeFormat {

    private TimeFormat() {}

    static String format(long ms) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(ms));
    }
}
