package com.mivorio.dev585695.app703883;

import java.util.Locale;

/**
 * Formats playback times for the time labels.
 */
final class TimeFormatter {
    private TimeFormatter() {
    }

    /** "m:ss", or "h:mm:ss" from one hour on; "0:00" for zero or less. */
    static String format(int ms) {
        if (ms <= 0) {
            return "0:00";
        }
        int seconds = ms / 1000;
        int hours = seconds / 3600;
        int minutes = seconds / 60 % 60;
        seconds %= 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
