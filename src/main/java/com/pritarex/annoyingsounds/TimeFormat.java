package com.pritarex.annoyingsounds;

import java.util.Locale;

public final class TimeFormat {
    private TimeFormat() {
    }

    /**
     * Milliseconds as minutes and seconds: 0 gives "0:00", 65000 gives "1:05"; past an hour the
     * hours lead, as in "1:01:05".
     */
    public static String format(int milliseconds) {
        int totalSeconds = Math.max(0, milliseconds) / 1000;
        int hours = totalSeconds / 3600;
        int minutes = (totalSeconds / 60) % 60;
        int seconds = totalSeconds % 60;
        if(hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
