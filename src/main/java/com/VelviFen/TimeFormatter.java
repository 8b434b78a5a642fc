/*
 * Formats milliseconds as minutes and padded seconds, e.g. 125400 gives "2:05".
 */
package com.VelviFen;

import java.util.Locale;

/** Playback times as "m:ss". */
public final class TimeFormatter {
    public static String format(int millis) {
        int seconds = millis / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
