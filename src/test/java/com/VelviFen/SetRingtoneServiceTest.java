package com.VelviFen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;

/** SetRingtoneService as the screens start it: copy, MediaStore row, default sound, broadcast. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    private static final String EXTRA = "com.VelviFen.SetRingtoneService.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final Services services = new Services();
    private final MediaProvider media = new MediaProvider();
    private final List<String> replies = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            replies.add(intent.getAction());
        }
    };

    /** The system's media provider: keeps the rows and answers their MIME type. */
    static final class MediaProvider extends ContentProvider {
        final Map<Uri, ContentValues> rows = new LinkedHashMap<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            Uri row = ContentUris.withAppendedId(uri, rows.size() + 1);
            rows.put(row, new ContentValues(values));
            return row;
        }

        @Override
        public String getType(Uri uri) {
            // RingtoneManager asks with the user id in the authority ("0@media")
            ContentValues row = rows.get(uri.buildUpon().encodedAuthority(MediaStore.AUTHORITY).build());
            return row != null ? row.getAsString(MediaStore.MediaColumns.MIME_TYPE) : null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            int count = rows.size();
            rows.values().removeIf(row -> args[0].equals(row.getAsString(MediaStore.MediaColumns.DATA)));
            return count - rows.size();
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, media);
        ShadowContentResolver.registerProviderInternal("0@" + MediaStore.AUTHORITY, media);
        IntentFilter filter = new IntentFilter(EXTRA + "RINGTONE_SET");
        filter.addAction(EXTRA + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        services.destroyAll();
    }

    @Test
    public void setsAnAssetToneAsRingtoneNotificationSoundAndAlarm() throws IOException {
        byte[] tone = AudioCacheServiceTest.read(app.getAssets().open("tones/tone_440.mp3"));
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                MediaStore.Audio.AudioColumns.IS_ALARM};
        for (int i = 0; i < types.length; i++) {
            set(item("tones/tone_440.mp3", "Tone A"), i == 0 ? null : "", types[i]);

            Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, types[i]);
            ContentValues row = media.rows.get(uri);
            for (String flag : flags) {
                assertEquals(flag, flag.equals(flags[i]), row.getAsBoolean(flag));
            }
            assertEquals("Tone A", row.getAsString(MediaStore.MediaColumns.TITLE));
            File file = new File(row.getAsString(MediaStore.MediaColumns.DATA));
            assertEquals(Environment.getExternalStoragePublicDirectory(folders[i]), file.getParentFile());
            assertArrayEquals(tone, Files.readAllBytes(file.toPath()));
            assertEquals(EXTRA + "RINGTONE_SET", replies.get(replies.size() - 1));
        }
    }

    @Test
    public void setsASoundFromAUrl() throws IOException {
        byte[] tone = AudioCacheServiceTest.read(app.getAssets().open("tones/tone_660.mp3"));
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/b.mp3", exchange -> {
            exchange.sendResponseHeaders(200, tone.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(tone);
            }
        });
        server.start();
        try {
            set(item("http://127.0.0.1:" + server.getAddress().getPort() + "/b.mp3", "Tone B"), null,
                    RingtoneManager.TYPE_NOTIFICATION);
        } finally {
            server.stop(0);
        }

        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION);
        assertArrayEquals(tone, Files.readAllBytes(new File(media.rows.get(uri).getAsString(MediaStore.MediaColumns.DATA)).toPath()));
        assertEquals(EXTRA + "RINGTONE_SET", replies.get(0));
    }

    @Test
    public void aSoundThatCannotBeReadEndsInErrorAndSetsNothing() {
        set(item("tones/no_such_tone.mp3", "None"), "", RingtoneManager.TYPE_RINGTONE);

        assertEquals(EXTRA + "ERROR", replies.get(0));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        assertTrue(media.rows.isEmpty());
    }

    private void set(AudioItem item, String folder, int type) {
        app.startService(new Intent(app, SetRingtoneService.class)
                .putExtra(EXTRA + "AUDIO_ITEM", item)
                .putExtra(EXTRA + "AUDIO_FOLDER", folder)
                .putExtra(EXTRA + "RINGTONE_TYPE", type));
        services.run();
    }

    private static AudioItem item(String uri, String title) {
        AudioItem item = new AudioItem();
        item.uri = uri;
        item.title = title;
        return item;
    }
}
