package com.VelviFen;

import android.content.Intent;
import android.os.IBinder;

public class AudioCacheSaver extends android.app.Service {
    // supertype obligations
    public IBinder onBind(Intent intent) { return null; }
}
