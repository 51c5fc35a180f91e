/*
 * Turns a millisecond count into a clock-style string for display, dropping the leftover
 * milliseconds.
 */
package com.mivorio.chikhchoadev786971.app893464;

final class TimeFormatter {
    private TimeFormatter() {
    }

    // Milliseconds as "m:ss", or "h:mm:ss" from one hour on
    static String format(int millis) {
        // Negative input shows as 0:00; 3723000 ms is 3723 s, giving hours 1, minutes 2 and
        // seconds 3, so 1:02:03.
        int seconds = Math.max(millis, 0) / 1000;
        int hours = seconds / 3600;
        int minutes = seconds / 60 % 60;
        return hours > 0 ?
                String.format("%d:%02d:%02d", hours, minutes, seconds % 60) :
                String.format("%d:%02d", minutes, seconds % 60);
    }
}
