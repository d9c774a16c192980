package fast.iraqian;

import java.util.Locale;

/**
 * Formats a playback position or duration for the time labels.
 */
final class TimeFormatter {

    private TimeFormatter() { }

    /** m:ss of the given milliseconds, or h:mm:ss from an hour on; 0 gives "0:00". */
    static String format(final int millis) {
        // Truncates rather than rounds: 59999 gives 0:59, and 3600000 gives 1:00:00.
        final int seconds = millis / 1000;
        final int hours = seconds / 3600;
        if (hours > 0) {
            // Locale.US keeps the digits ASCII whatever the device locale.
            return String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
