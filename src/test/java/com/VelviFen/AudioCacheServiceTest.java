/*
 * Drives AudioCacheService through its start intents under Robolectric, against a loopback
 * HttpServer that serves a bundled MP3 asset and an HTML page under an .mp3 path. start() sends an
 * intent, calls services.run() and returns the service instance, and each test then checks the
 * service's items, the files on disk and the local broadcasts it sent. The receiver records every
 * cache broadcast in order, and last() picks the newest one of an action. The LRU test uses
 * AudioCacheMap directly with a delete listener. Tear-down unregisters the receiver, stops the
 * server and clears the static map registered under FILE.
 */
package com.VelviFen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import com.VelviFen.CacheItem.CacheState;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/** AudioCacheService's start-intent jobs, with FileDownloader, AudioCacheSaver and AudioCacheLoader. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefixes joined to a suffix such as "DOWNLOAD" or "SAVED" to form full action names.
     */
    private static final String ACTION = "com.VelviFen.AudioCache.action.";
    private static final String BROADCAST = "com.VelviFen.AudioCache.broadcast.";
    /**
     * File name used by the save and load jobs, and the key of the map they register.
     */
    private static final String FILE = "audio_cache.dat";

    private final Application app = RuntimeEnvironment.getApplication();
    private final Services services = new Services();
    /**
     * Filled by the receiver in arrival order; the failing-download test clears it on each pass.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    /**
     * Created per test on a free loopback port, so url() must read the port back.
     */
    private HttpServer server;
    private byte[] tone;

    @Before
    public void setUp() throws IOException {
        // Marks external storage as mounted before any service starts, so code that checks the
        // storage state finds it available.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // These bytes are both what the server sends and what the downloaded file must equal.
        tone = read(app.getAssets().open("tones/tone_440.mp3"));
        // Port 0 asks the system for any free port; a backlog of 0 uses the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/tone.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // The exact length is sent, so the response is fixed-length rather than chunked.
            exchange.sendResponseHeaders(200, tone.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(tone);
            }
        });
        // An HTML body under an .mp3 path, so a refusal has to come from its text/html
        // Content-Type, not from its name.
        server.createContext("/page.mp3", exchange -> {
            byte[] page = "<html></html>".getBytes("UTF-8");
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, page.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(page);
            }
        });
        server.start();
        IntentFilter filter = new IntentFilter();
        // Only these six actions are recorded; the filter also lists CATEGORY_DEFAULT so
        // broadcasts that carry that category still match.
        for (String action : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "DELETED", "SAVED", "LOADED"}) {
            filter.addAction(BROADCAST + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        services.destroyAll();
        server.stop(0);
        AudioCacheService.registerMap(FILE, null); // the registry is static: keep the tests apart
    }

    @Test
    public void downloadLeavesTheFileInTheCacheFolder() throws IOException {
        String url = url("/tone.mp3");
        AudioCacheService cache = download(url, null);

        CacheItem item = cache.getItem(url);
        assertEquals(CacheState.DOWNLOADED, item.state);
        assertTrue(item.completed);
        File file = new File(cache.getItemPath(item.fileName));
        // The file lies directly in the cache folder, not in a subfolder.
        assertEquals(cache.getCacheDirectory(), file.getParent());
        assertArrayEquals(tone, Files.readAllBytes(file.toPath()));
        Intent downloaded = last("DOWNLOADED");
        assertEquals(url, downloaded.getStringExtra("com.VelviFen.extra.FROM_URI"));
        assertEquals(file.getPath(), downloaded.getStringExtra("com.VelviFen.extra.TO_PATH"));
        // After the download the service is no longer in the foreground.
        assertTrue(shadowOf(cache).isForegroundStopped());

        // asked again, the cached file is reported and no "Downloading" notification stays up
        download(url, null);
        assertNotNull(last("ALREADY_IN_CACHE"));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void downloadWithAutoplaySendsTheIntentOnceTheFileIsThere() {
        String url = url("/tone.mp3");
        final List<Boolean> cachedWhenSent = new ArrayList<>();
        // A global receiver is needed because PendingIntent.getBroadcast sends an ordinary
        // broadcast, not a local one; it records whether the URL was already cached at the moment
        // the intent arrived.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                cachedWhenSent.add(services.get(AudioCacheService.class).isItemCached(url));
            }
        }, new IntentFilter("com.VelviFen.test.AUTOPLAY"));
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("com.VelviFen.test.AUTOPLAY"), 0);

        download(url, play);

        // One entry shows the autoplay intent was sent once, and true shows it came only after the
        // file was cached.
        assertEquals(1, cachedWhenSent.size());
        assertTrue(cachedWhenSent.get(0));
    }

    @Test
    public void saveThenLoadKeepsTheEntry() {
        String url = url("/tone.mp3");
        AudioCacheService cache = download(url, null);
        String path = cache.getItemPath(url);

        start(new Intent(app, AudioCacheService.class).setAction(ACTION + "SAVE_CACHE")
                .putExtra("com.VelviFen.extra.FILENAME", FILE));
        assertEquals(FILE, last("SAVED").getStringExtra("com.VelviFen.extra.FILENAME"));
        // Kept before loading so assertNotSame can show that the load built a new map rather than
        // reusing the saved one.
        AudioCacheMap saved = AudioCacheService.getMap(FILE);
        start(new Intent(app, AudioCacheService.class).setAction(ACTION + "LOAD_CACHE")
                .putExtra("com.VelviFen.extra.FILENAME", FILE));

        AudioCacheMap loaded = AudioCacheService.getMap(FILE);
        assertNotSame(saved, loaded);
        assertTrue(loaded.isCached(url));
        assertEquals(CacheState.DOWNLOADED, loaded.getStatus(url));
        assertEquals(path, loaded.getPath(url));
    }

    @Test
    public void loadOfAMissingFileEndsInError() {
        start(new Intent(app, AudioCacheService.class).setAction(ACTION + "LOAD_CACHE")
                .putExtra("com.VelviFen.extra.FILENAME", "missing_cache.dat"));

        assertNotNull(last("ERROR"));
        // A failed load registers no map under the missing name.
        assertEquals(null, AudioCacheService.getMap("missing_cache.dat"));
    }

    @Test
    public void deleteRemovesTheFile() {
        String url = url("/tone.mp3");
        AudioCacheService cache = download(url, null);
        File file = new File(cache.getItemPath(url));
        assertTrue(file.exists());

        start(new Intent(app, AudioCacheService.class).setAction(ACTION + "DELETE")
                .putExtra("com.VelviFen.extra.FROM_URI", url));

        assertFalse(file.exists());
        assertFalse(cache.isItemCached(url));
        // After deletion the item is still returned but in the NONE state.
        assertEquals(CacheState.NONE, cache.getItem(url).state);
        assertEquals(url, last("DELETED").getStringExtra("com.VelviFen.extra.FROM_URI"));
    }

    @Test
    public void downloadsThatFailEndInErrorAndLeaveNoFile() {
        // not found, a page refused for its MIME type, a URL no connection can open
        for (String url : new String[] {url("/missing.mp3"), url("/page.mp3"), "nowhere://tone.mp3"}) {
            // Cleared so last("ERROR") cannot match an error from an earlier URL.
            broadcasts.clear();
            AudioCacheService cache = download(url, null);

            assertEquals(url, CacheState.ERROR, cache.getItem(url).state);
            assertFalse(url, cache.isItemCached(url));
            // A failed download leaves no file, whole or partial.
            assertFalse(url, new File(cache.getItemPath(url)).exists());
            assertNotNull(url, last("ERROR"));
        }
    }

    @Test
    public void aFullMapEvictsTheLeastRecentlyUsedEntryAndItsFile() throws IOException {
        final List<String> deleted = new ArrayList<>();
        // A map holding two entries whose listener records key, path and success of each eviction.
        AudioCacheMap map = new AudioCacheMap(2, (key, path, success) -> deleted.add(key + " " + path + " " + success));
        // The directory is made first because createNewFile fails when its folder is missing.
        new File(map.getDirectory()).mkdirs();
        String[] paths = new String[3];
        for (int i = 0; i < 2; i++) {
            paths[i] = map.createPath("http://host/" + i + ".mp3");
            assertTrue(new File(paths[i]).createNewFile());
            map.setPath("http://host/" + i + ".mp3", paths[i]);
        }
        map.getItem("http://host/0.mp3"); // 0 used last: 1 goes first

        // Adding a third key to the full map evicts one entry.
        map.setStatus("http://host/2.mp3", CacheState.QUEUED);

        assertEquals(1, deleted.size());
        // Success is true because the evicted file existed and was deleted.
        assertEquals("http://host/1.mp3 " + paths[1] + " true", deleted.get(0));
        assertFalse(new File(paths[1]).exists());
        assertFalse(map.contains("http://host/1.mp3"));
        assertTrue(new File(paths[0]).exists());
        assertTrue(map.contains("http://host/0.mp3") && map.contains("http://host/2.mp3"));
    }

    private AudioCacheService download(String url, PendingIntent autoplay) {
        Intent intent = new Intent(app, AudioCacheService.class).setAction(ACTION + "DOWNLOAD")
                .putExtra("com.VelviFen.extra.FROM_URI", url)
                .putExtra("com.VelviFen.extra.AUTOPLAY", autoplay != null);
        if (autoplay != null) {
            intent.putExtra("com.VelviFen.extra.AUTOPLAY_INTENT", autoplay);
        }
        return start(intent);
    }

    private AudioCacheService start(Intent intent) {
        app.startService(intent);
        services.run();
        // Returns the AudioCacheService instance held by services, so callers can check its state
        // after the intent.
        return services.get(AudioCacheService.class);
    }

    private Intent last(String action) {
        // Scans from the end so the newest broadcast of that action wins.
        for (int i = broadcasts.size() - 1; i >= 0; i--) {
            if ((BROADCAST + action).equals(broadcasts.get(i).getAction())) {
                return broadcasts.get(i);
            }
        }
        // Null when no such broadcast arrived; callers that call a method on the result then fail
        // with a NullPointerException.
        return null;
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * Reads the stream to its end in 8 KB chunks and closes it.
     */
    static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int count; (count = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, count);
        }
        in.close();
        return out.toByteArray();
    }
}
