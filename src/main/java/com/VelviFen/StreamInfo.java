package com.VelviFen;

import java.util.Locale;

/**
 * The statistics a Shoutcast server publishes for a live stream on its /7.html page:
 * CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE.
 */
final class StreamInfo {
    private static final StreamInfo EMPTY = new StreamInfo();

    int currentListeners;
    int status;
    int peakListeners;
    int maxListeners;
    int uniqueListeners;
    int bitrate;
    private String songTitle = "";

    /** The one "no statistics" instance; callers compare with ==. */
    static StreamInfo empty() {
        return EMPTY;
    }

    String getSongTitle() {
        return songTitle;
    }

    /** Reads a 7.html page; null when the page is not in that format. */
    static StreamInfo parse(String html) {
        String body = html;
        String lower = html.toLowerCase(Locale.US);
        int start = lower.indexOf("<body>");
        if (start != -1) {
            int end = lower.indexOf("</body>", start);
            body = html.substring(start + "<body>".length(), end != -1 ? end : html.length());
        }
        // The song title may itself contain commas.
        String[] parts = body.trim().split(",", 7);
        if (parts.length != 7) {
            return null;
        }
        StreamInfo info = new StreamInfo();
        try {
            info.currentListeners = Integer.parseInt(parts[0].trim());
            info.status = Integer.parseInt(parts[1].trim());
            info.peakListeners = Integer.parseInt(parts[2].trim());
            info.maxListeners = Integer.parseInt(parts[3].trim());
            info.uniqueListeners = Integer.parseInt(parts[4].trim());
            info.bitrate = Integer.parseInt(parts[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        info.songTitle = parts[6].trim();
        return info;
    }
}
