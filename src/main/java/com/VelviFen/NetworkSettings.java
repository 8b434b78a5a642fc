package com.VelviFen;

public final class NetworkSettings {
    public static boolean isCachingEnabled() { return false; }
    public static boolean isDownloadAllowed() { return false; }
    public static boolean isEnabled() { return false; }
}
