/*
 * One static method that turns milliseconds into text; the class keeps no state.
 */
package com.EvroFen.Femea.de.Curio;

import java.util.Locale;

/**
 * Formats a playback position or duration for the time views.
 */
public class TimeFormatter {
    /** Milliseconds as "m:ss", e.g. 0 gives "0:00" and 75000 gives "1:15". */
    public static String format(int millis) {
        // Integer division drops leftover milliseconds, and minutes are never split into hours:
        // 3725000 gives 3725 seconds and "62:05".
        int seconds = millis / 1000;
        // Locale.US keeps plain ASCII digits whatever the device's locale.
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
