/*
 * Handles each request on the IntentService worker thread: onHandleIntent checks the extras, copy
 * chooses the public folder by type and streams the source into a file named after the uri's last
 * path segment, register rewrites that file's MediaStore row, and only a non-null row uri becomes
 * the system default. open chooses the source by the form of the uri: an http(s) URL, an absolute
 * path, an asset, or else the content resolver. IOException and SecurityException from any step
 * are logged and reported as ERROR.
 */
package com.VelviFen;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies AUDIO_ITEM's sound (an asset of AUDIO_FOLDER, a file, a content uri or a URL) to the
 * public Ringtones, Notifications or Alarms folder for RINGTONE_TYPE, registers the copy in
 * MediaStore and makes it the default sound of that type. Broadcasts RINGTONE_SET or ERROR.
 * The screens have already checked the storage and write-settings permissions.
 */
public class SetRingtoneService extends IntentService {

    private static final String TAG = "SetRingtoneService";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent does no work and sends no broadcast.
        if (intent == null) {
            return;
        }
        final AudioItem item = intent.getParcelableExtra("com.VelviFen.SetRingtoneService.AUDIO_ITEM");
        final String folder = intent.getStringExtra("com.VelviFen.SetRingtoneService.AUDIO_FOLDER");
        // A missing type means ringtone; copy also puts any type other than notification or alarm
        // in the Ringtones folder.
        final int type = intent.getIntExtra("com.VelviFen.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // The reply starts as ERROR and becomes RINGTONE_SET only after the default has been set.
        String result = "com.VelviFen.SetRingtoneService.ERROR";
        // A missing item or an empty uri skips all work but still broadcasts ERROR.
        if (item != null && item.uri != null && item.uri.length() > 0) {
            try {
                File file = copy(item, folder, type);
                Uri uri = register(file, item, type);
                // If the insert returns null, the default sound is left unchanged and the reply
                // stays ERROR.
                if (uri != null) {
                    RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                    result = "com.VelviFen.SetRingtoneService.RINGTONE_SET";
                }
            } catch (IOException | SecurityException e) {
                Log.w(TAG, "Unable to set " + item.uri, e);
            }
        }
        Intent reply = new Intent(result);
        // Receivers match this reply only if their filter lists CATEGORY_DEFAULT.
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    private File copy(AudioItem item, String folder, int type) throws IOException {
        String directory;
        if (type == RingtoneManager.TYPE_NOTIFICATION) {
            directory = Environment.DIRECTORY_NOTIFICATIONS;
        } else if (type == RingtoneManager.TYPE_ALARM) {
            directory = Environment.DIRECTORY_ALARMS;
        } else {
            directory = Environment.DIRECTORY_RINGTONES;
        }
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        // The return value is ignored; if the folder cannot be made, opening the output stream
        // fails with an IOException that ends in ERROR.
        dir.mkdirs();
        String name = Uri.parse(item.uri).getLastPathSegment();
        File file = new File(dir, name != null && name.length() > 0 ? name : "sound");
        // When the source is already the target file, copying would open it for writing and
        // truncate it before it is read, so it is used as is; canonical paths make "..", "." and
        // symlinks compare equal.
        if (item.uri.startsWith("/") && new File(item.uri).getCanonicalFile().equals(file.getCanonicalFile())) {
            return file;
        }
        InputStream in = open(item, folder);
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
            }
        } catch (IOException e) {
            // A partial file is removed so no cut-off sound stays in the public folder, and the
            // error goes on to onHandleIntent.
            file.delete();
            throw e;
        } finally {
            // The input is closed on success and on failure alike.
            in.close();
        }
        return file;
    }

    private InputStream open(AudioItem item, String folder) throws IOException {
        Uri uri = Uri.parse(item.uri);
        String scheme = uri.getScheme();
        if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
            return new URL(item.uri).openStream();
        }
        // A leading slash means a file-system path, read directly.
        if (item.uri.startsWith("/")) {
            return new FileInputStream(item.uri);
        }
        if (item.isAsset()) {
            // the rule of the screens' asset info: folder/uri, or uri when there is no folder
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
        }
        // Any other uri (content:, file:, android.resource: and so on) goes through the resolver;
        // its null result becomes an IOException so the caller reports ERROR.
        InputStream in = getContentResolver().openInputStream(uri);
        if (in == null) {
            throw new IOException("Unable to open " + item.uri);
        }
        return in;
    }

    /** Replaces the file's MediaStore row by one flagged for the type; returns its uri. */
    private Uri register(File file, AudioItem item, int type) {
        final String path = file.getAbsolutePath();
        final ContentResolver resolver = getContentResolver();
        final Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        // The old row for the same path is deleted first, so setting the same file again leaves
        // one row, not two.
        resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] {path});
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        // Uses the file name when the item has no title.
        values.put(MediaStore.MediaColumns.TITLE, item.title != null && item.title.length() > 0 ? item.title : file.getName());
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        String name = file.getName();
        // Takes the text after the last dot, e.g. "b.mp3" gives "mp3"; with no dot lastIndexOf is
        // -1 and the whole name is looked up, and an unknown extension leaves MIME_TYPE unset.
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(name.lastIndexOf('.') + 1));
        if (mimeType != null) {
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        }
        // At most one of the three flags is true, matching the type; for any other type value all
        // three are false.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        // Returns the new row's uri, or null when the insert fails.
        return resolver.insert(table, values);
    }
}
