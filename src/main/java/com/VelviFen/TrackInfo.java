package com.VelviFen;

/** The tags of an audio file; each is null when the file does not carry it. */
final class TrackInfo {
    String title;
    String artist;
    String album;
    String year;
}
