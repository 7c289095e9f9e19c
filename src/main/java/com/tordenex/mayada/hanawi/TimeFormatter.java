package com.tordenex.mayada.hanawi;

final class TimeFormatter {

    private TimeFormatter() {
    }

    /**
     * Formats a time in milliseconds as m:ss, or h:mm:ss from one hour on: 187000 gives "3:07" and
     * 3723000 gives "1:02:03".
     */
    static String formatTime(int millis) {
        int seconds = Math.max(millis, 0) / 1000;
        int hours = seconds / 3600;
        int minutes = (seconds / 60) % 60;
        seconds %= 60;
        return hours > 0 ? String.format("%d:%02d:%02d", hours, minutes, seconds)
                : String.format("%d:%02d", minutes, seconds);
    }
}
