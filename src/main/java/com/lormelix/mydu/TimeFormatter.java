package com.lormelix.mydu;

import java.util.Locale;

/**
 * Formats playback times.
 */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    // A time in milliseconds as m:ss, or h:mm:ss from one hour on. For example 61000 gives "1:01".
    public static String format(int millis) {
        int seconds = millis / 1000;
        int hours = seconds / 3600;
        int minutes = (seconds / 60) % 60;
        seconds = seconds % 60;
        return (hours > 0) ?
                String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds) :
                String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
