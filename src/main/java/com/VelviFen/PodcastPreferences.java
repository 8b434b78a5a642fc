package com.VelviFen;

import android.content.Context;

public final class PodcastPreferences {
    public static PlayerType getPlayerType(Context context) { return null; }
}
