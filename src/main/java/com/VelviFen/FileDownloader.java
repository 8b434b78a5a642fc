/*
 * onStartCommand turns each start intent into a Download and posts it to the handler of one
 * HandlerThread, so downloads run one at a time in arrival order. The downloads list is guarded by
 * synchronizing on itself and holds both queued and running downloads. A cancel marks matching
 * entries, and the worker sees the volatile flag before it starts or between buffer reads. Each
 * Download removes itself when it ends, and the service stops itself with the newest startId once
 * the list is empty. Every outcome goes out as a local broadcast whose action ends in the
 * outcome's name.
 */
package com.VelviFen;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Downloads FROM_URI to TO_PATH, one download after the other on a worker thread, and reports
 * DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR. Each broadcast carries the start
 * intent's extras, so AUDIO_CACHE_FILENAME and the autoplay extras travel back. The CANCEL action
 * stops the downloads of FROM_URI started before its TIMESTAMP, queued or running.
 */
public class FileDownloader extends Service {

    /**
     * Throttles PROGRESS broadcasts to at most one per 500 ms while bytes arrive; one more follows
     * the last chunk.
     */
    private static final long PROGRESS_INTERVAL_MS = 500;

    private HandlerThread thread;
    private Handler handler;
    private final List<Download> downloads = new ArrayList<>();
    /**
     * stopSelf(int) stops the service only when this is the newest startId, so a start that
     * arrives after the list emptied keeps it running.
     */
    private int lastStartId;

    private final class Download implements Runnable {
        final Bundle extras;
        final String url;
        final long timestamp;
        /**
         * Written under the list lock on the main thread and read without it on the worker, hence
         * volatile.
         */
        volatile boolean cancelled;

        Download(Bundle extras) {
            this.extras = extras;
            url = extras.getString("com.VelviFen.extra.FROM_URI");
            timestamp = extras.getLong("com.VelviFen.extra.TIMESTAMP");
        }

        @Override
        public void run() {
            try {
                download(this);
            } finally {
                // In finally so that a runtime exception in download still removes the entry and
                // lets the service stop.
                finished(this);
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        thread = new HandlerThread("FileDownloader");
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        synchronized (downloads) {
            lastStartId = startId;
            Bundle extras = intent != null ? intent.getExtras() : null;
            if (extras == null) {
                // An intent without extras starts nothing; it only lets an idle service stop.
                stopIfIdle();
            } else if ("com.VelviFen.FileDownloader.action.CANCEL".equals(intent.getAction())) {
                String url = extras.getString("com.VelviFen.extra.FROM_URI");
                // Without a TIMESTAMP the cancel matches every download of that URL. With one, a
                // download stamped 1000 is cancelled by a cancel stamped 1500 but not by one
                // stamped 900.
                long timestamp = extras.getLong("com.VelviFen.extra.TIMESTAMP", Long.MAX_VALUE);
                for (Download download : downloads) {
                    if (download.url != null && download.url.equals(url) && download.timestamp <= timestamp) {
                        download.cancelled = true;
                    }
                }
                stopIfIdle();
            } else {
                Download download = new Download(extras);
                downloads.add(download);
                handler.post(download);
            }
        }
        // After the process is killed, the system doesn't recreate the service unless start
        // intents are pending.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        // quit drops posted downloads that haven't started.
        thread.quit();
        super.onDestroy();
    }

    private void finished(Download download) {
        synchronized (downloads) {
            downloads.remove(download);
            stopIfIdle();
        }
    }

    private void stopIfIdle() {
        if (downloads.isEmpty()) {
            stopSelf(lastStartId);
        }
    }

    private void download(Download download) {
        // A download cancelled while still queued ends here without opening a connection.
        if (download.cancelled) {
            broadcast("CANCELLED", download, null);
            return;
        }
        String toPath = download.extras.getString("com.VelviFen.extra.TO_PATH");
        if (download.url == null || download.url.length() == 0 || toPath == null || toPath.length() == 0) {
            broadcast("ERROR", download, null);
            return;
        }
        File file = new File(toPath);
        // An existing file is kept unless OVERWRITE is true; the ERROR is sent before any network
        // access.
        if (file.exists() && !download.extras.getBoolean("com.VelviFen.extra.OVERWRITE", false)) {
            broadcast("ERROR", download, "File exists: " + toPath);
            return;
        }
        broadcast("DOWNLOADING", download, null);
        URLConnection connection = null;
        boolean written = false;
        try {
            connection = new URL(download.url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            String accept = download.extras.getString("com.VelviFen.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // Only HTTP connections have a status to check; other URL schemes go straight to the
            // body.
            if (connection instanceof HttpURLConnection) {
                HttpURLConnection http = (HttpURLConnection) connection;
                int code = http.getResponseCode();
                if (code < 200 || code > 299) {
                    broadcast("ERROR", download, "HTTP " + code + " " + http.getResponseMessage());
                    return;
                }
            }
            String mimeType = connection.getContentType();
            if (mimeType != null) {
                // Drops parameters and case: "Audio/MPEG; charset=x" becomes "audio/mpeg", which
                // is then matched exactly against the list.
                mimeType = mimeType.split(";")[0].trim().toLowerCase(Locale.US);
                ArrayList<String> unacceptable = download.extras.getStringArrayList("com.VelviFen.extra.UNACCEPTABLE_MIME_TYPES");
                if (unacceptable != null && unacceptable.contains(mimeType)) {
                    broadcast("ERROR", download, "Unacceptable MIME type: " + mimeType);
                    return;
                }
            }
            // getContentLength gives -1 when the length is unknown, so receivers then see
            // TOTAL_BYTES 0.
            long total = Math.max(0, connection.getContentLength());
            long bytes = 0;
            long lastProgress = 0;
            InputStream in = connection.getInputStream();
            try {
                OutputStream out = new FileOutputStream(file);
                // Set once the output file was opened, so the error path deletes only a file this
                // download created or truncated.
                written = true;
                try {
                    byte[] buffer = new byte[8192];
                    int count;
                    // The flag is checked before each read, so a cancel takes effect within one
                    // 8192-byte buffer.
                    while (!download.cancelled && (count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                        bytes += count;
                        long now = System.currentTimeMillis();
                        // lastProgress starts at 0, so the first chunk always sends a PROGRESS.
                        if (now - lastProgress >= PROGRESS_INTERVAL_MS) {
                            lastProgress = now;
                            broadcastProgress(download, bytes, total);
                        }
                    }
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }
            if (download.cancelled) {
                // A cancelled download leaves no partial file.
                file.delete();
                broadcast("CANCELLED", download, null);
            } else {
                // A final PROGRESS with the full count, since the last chunks may have fallen
                // inside the throttle interval.
                broadcastProgress(download, bytes, total);
                broadcast("DOWNLOADED", download, null);
            }
        } catch (IOException e) {
            if (written) {
                file.delete();
            }
            broadcast("ERROR", download, e.toString());
        } finally {
            if (connection instanceof HttpURLConnection) {
                ((HttpURLConnection) connection).disconnect();
            }
        }
    }

    private void broadcastProgress(Download download, long bytes, long total) {
        Intent intent = intent("PROGRESS", download);
        intent.putExtra("com.VelviFen.extra.PROGRESS_BYTES", bytes);
        intent.putExtra("com.VelviFen.extra.TOTAL_BYTES", total);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void broadcast(String what, Download download, String errorMessage) {
        Intent intent = intent(what, download);
        if (errorMessage != null) {
            intent.putExtra("com.VelviFen.extra.ERROR_MESSAGE", errorMessage);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private static Intent intent(String what, Download download) {
        // what gives actions such as com.VelviFen.FileDownloader.broadcast.DOWNLOADED.
        Intent intent = new Intent("com.VelviFen.FileDownloader.broadcast." + what);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(download.extras);
        return intent;
    }
}
