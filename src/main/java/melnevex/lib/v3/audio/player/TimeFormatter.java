/*
 * Formats a millisecond duration and drops fractions of a second; e.g. 3725000 ms gives 1:02:05
 * and 65000 ms gives 01:05.
 */
package melnevex.lib.v3.audio.player;

import java.util.Locale;

/** Milliseconds as h:mm:ss, or mm:ss under an hour. */
public class TimeFormatter {

    public String format(long ms) {
        long seconds = ms / 1000;
        long hours = seconds / 3600;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, (seconds / 60) % 60, seconds % 60);
        }
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }
}
