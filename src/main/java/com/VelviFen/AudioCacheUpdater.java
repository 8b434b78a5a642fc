package com.VelviFen;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.VelviFen.CacheItem.CacheState;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * SET_DOWNLOADED: marks KEY as downloaded to PATH in the cache file AUDIO_CACHE_FILENAME, which
 * is not AudioCacheService's current one: in the map registered under that name, else in the map
 * read from the file, and saves the file. The reply, SAVED or ERROR, carries the start extras
 * (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT). Started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {

    // not AudioCacheService's id: stopping this service would take that notification along
    private static final int NOTIFICATION_ID = 0x5a7f;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(NOTIFICATION_ID, AudioCacheSaver.notification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || !"com.VelviFen.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        final String filename = intent.getStringExtra("com.VelviFen.extra.AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra("com.VelviFen.extra.KEY");
        final String path = intent.getStringExtra("com.VelviFen.extra.PATH");
        String result = "ERROR";
        if (filename != null && filename.length() > 0 && key != null && key.length() > 0) {
            try {
                AudioCacheMap map = AudioCacheService.getMap(filename);
                if (map == null) {
                    map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                    if (getFileStreamPath(filename).exists()) {
                        InputStream in = openFileInput(filename);
                        try {
                            map.read(in);
                        } finally {
                            in.close();
                        }
                    }
                }
                map.setPath(key, path);
                map.setCompleted(key, true);
                map.setStatus(key, CacheState.DOWNLOADED);
                OutputStream out = openFileOutput(filename, MODE_PRIVATE);
                try {
                    map.write(out);
                } finally {
                    out.close();
                }
                result = "SAVED";
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        Intent reply = new Intent("com.VelviFen.AudioCacheUpdater.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
