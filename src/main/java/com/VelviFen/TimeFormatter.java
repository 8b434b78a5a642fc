package com.VelviFen;

public final class TimeFormatter {
    public static String format(int millis) { return null; }
}
