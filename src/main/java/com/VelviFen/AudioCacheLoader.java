package com.VelviFen;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the cache map saved in the app's private file FILENAME, registers it with
 * AudioCacheService under that name and then broadcasts LOADED; FILE_NOT_FOUND or ERROR
 * otherwise. Every reply carries FILENAME and echoes MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String filename = intent.getStringExtra("com.VelviFen.extra.FILENAME");
        String result = "ERROR";
        if (filename != null && filename.length() > 0) {
            if (!getFileStreamPath(filename).exists()) {
                result = "FILE_NOT_FOUND";
            } else {
                AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                try {
                    InputStream in = openFileInput(filename);
                    try {
                        map.read(in);
                    } finally {
                        in.close();
                    }
                    // registered before LOADED: AudioCacheService reads it back with getMap
                    AudioCacheService.registerMap(filename, map);
                    result = "LOADED";
                } catch (IOException e) {
                    result = "ERROR";
                }
            }
        }
        Intent reply = new Intent("com.VelviFen.AudioCacheLoader.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.VelviFen.extra.FILENAME", filename);
        reply.putExtra("com.VelviFen.extra.MERGE_AND_DELETE", intent.getBooleanExtra("com.VelviFen.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
