package com.VelviFen;

final class TrackInfo {
    String title;
    String artist;
    String album;
    String year;
}
