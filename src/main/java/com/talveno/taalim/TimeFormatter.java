/*
 * Formats with Locale.US so digits stay ASCII whatever the device locale.
 */
package com.talveno.taalim;

import java.util.Locale;

/**
 * Formats a time in milliseconds as minutes and seconds, e.g. 83000 as "1:23".
 */
public class TimeFormatter {
    public static String format(int millisecs) {
        // Negatives show as 0:00, and hours are not split out, so 3600000 gives 60:00.
        int seconds = Math.max(millisecs, 0) / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
