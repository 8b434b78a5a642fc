/*
 * Runs the audio cache as an Android service around one current AudioCacheMap keyed by source URL,
 * whose items are downloaded, saved, loaded and deleted by starting helper services and then
 * handling their local broadcasts. Requests arrive through bound calls or onStartCommand actions.
 * The four inner receivers update the map, the pending-download set and the active-download
 * counter behind the foreground notification, and rebroadcast results under AudioCache actions.
 * savingFilename and loadingFilename drop a save or load for the name already in flight. onCreate
 * must run before any broadcast, and a static registry shares maps by file name.
 */
package com.VelviFen;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.VelviFen.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound clients get this instance through ServiceBinder and call its methods directly; started
 * clients drive it through the actions handled in onStartCommand.
 */
public class AudioCacheService
        extends Service
        implements AdController
{
    /**
     * Process-wide registry from cache file name to map, shared by every instance of the service.
     * It stays null until the first registerMap call and is concurrent, so entries can be put,
     * read and removed without extra locking.
     */
    private static Map<String,AudioCacheMap> cacheMaps = null; 

    // settings
    static int defaultCacheSize() {
        // Passed as the first constructor argument to every AudioCacheMap this class creates, so
        // all maps made here get the same value.
        return 1024;
    }

    // broadcasting
    LocalBroadcastManager localBroadcastManager;

    // listeners
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {

        // Called by the current map when one of its file deletions ends; turns the outcome into
        // either a DELETED broadcast or an ERROR broadcast carrying a localized message that names
        // the path.
        @Override
        public final void onDeleted(final String filename, final String path, final boolean success)
        {
            if (success) {
                broadcastDeleted(filename, path);
            }
            else {
                broadcastErrorMessage(filename, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Attached to whichever map is current, so every status change of any item both marks the
     * cache as unsaved and is announced to local listeners.
     */
    private AdController.StatusListener statusListener = new AdController.StatusListener() {

        // lastChangeTime is stamped first; hasUnsavedChanges compares it with lastSaveTime, so
        // this is what makes later saveCurrentCache calls actually start a save.
        @Override
        public final void onStatusChanged(final String key, final CacheState status)
        {
            // update last change time
            lastChangeTime = System.currentTimeMillis();

            // broadcast status change
            Intent intent = new Intent();
            intent.setAction("com.VelviFen.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The status travels as the enum constant's name string, so a receiver must turn it
            // back with CacheState.valueOf.
            intent.putExtra("com.VelviFen.extra.STATUS", status.name());
            intent.putExtra("com.VelviFen.extra.FILE", key);

            // Relies on onCreate having assigned localBroadcastManager; a status change before
            // that would dereference null.
            localBroadcastManager.sendBroadcast(intent);

            // listener response
            if (listener != null) {
                // Forwards the same change to the optional listener field when one is set; with
                // none set, only the broadcast above is sent.
                listener.onStatusChanged(key, status);
            }
        }
    };

    // current state
    private String                         currentFilename = "";
    /**
     * deleteListener is declared above this field, so it is already assigned when this initializer
     * runs; moving it below would hand null to the map. The status listener is attached later, in
     * onCreate.
     */
    private AudioCacheMap                  cache = new AudioCacheMap(defaultCacheSize(), deleteListener);
    /**
     * Both are millisecond timestamps starting at 0; the cache counts as unsaved while
     * lastChangeTime is later, for example a change at 5000 after a save at 4000.
     */
    private long                           lastChangeTime, lastSaveTime;

    // saving
    private String                         savingFilename;

    // loading
    private String                         loadingFilename;
    /**
     * A load put off until the running save ends; the empty string means none, and the saver
     * receiver starts it when a save of savingFilename is saved, cancelled or fails.
     */
    private String                         pendingLoadFilename = "";

    // pending downloads
    private Set<String>                    pendingDownloads;

    // downloads count
    private int                            activeDownloads;

    // notification builder
    private NotificationManager            notificationManager;
    /**
     * Built once and reused, so the progress updates and the foreground notification all come from
     * the same builder.
     */
    private NotificationCompat.Builder     notificationBuilder;

    // broadcast receivers
    private FileDownloaderReceiver         downloaderReceiver;
    /**
     * Each receiver is registered in onCreate only while its field is null and set back to null in
     * onDestroy, which keeps a receiver from being registered twice.
     */
    private AudioCacheSaverReceiver        saverReceiver;
    private AudioCacheLoaderReceiver       loaderReceiver;
    private AudioCacheUpdaterReceiver      updaterReceiver;

    // listener
    private AdController.StatusListener    listener;

    //
    // static methods
    //
    
    public static void registerMap(final String filename, final AudioCacheMap map)
    {
        // A null or empty name is ignored; otherwise a non-null map is stored under the name,
        // replacing any earlier entry, and a null map removes the entry.
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                // Created lazily on the first registration with a usable name.
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(filename, map);
                }
                else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }
    
    /**
     * Returns null for a null or empty name, before any registration, or when nothing is
     * registered under the name.
     */
    public static AudioCacheMap getMap(final String filename)
    {
        AudioCacheMap map = null;
        if (filename != null && filename.length() > 0) {
            if (cacheMaps != null) {
                map = cacheMaps.get(filename);
            }
        }
        return map;
    }

    /**
     * Stores a persistent flag in private preferences named after this class, under the key
     * "notfound_" plus the file name; apply writes it in the background. No code in this class
     * removes the flag, so once set, queueMergeAndDelete skips that name from then on, even after
     * a restart.
     */
    private static void markNotFound(final Context context, final String filename)
    {
        if (filename != null && filename.length() > 0) {
            final SharedPreferences prefs = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    final String name = "notfound_"+filename;
                    editor.putBoolean(name, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Reads the flag written by markNotFound; a missing key, a null or empty name all give false.
     */
    private static boolean isMarkedNotFound(final Context context, final String filename)
    {
        boolean notFound = false;

        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
            if (prefs != null) {
                final String name = "notfound_"+filename;
                notFound = prefs.getBoolean(name, false);
            }
        }

        return notFound;
    }

    //
    // private methods
    //

    private void setCurrentFile(final String filename, final boolean merge)
    {
        // If no map is registered for the file, a fresh map becomes current and is registered at
        // once, taking in the previous entries when merge is requested, and the file is loaded in
        // the background. The loaded content arrives later through the LOADED broadcast.
        AudioCacheMap map = getMap(filename);
        // setCurrentFile is called from switchCacheFile and from the LOADED handler for the
        // current file.
        if (map == null) {
            final AudioCacheMap previous = cache;
            cache = new AudioCacheMap(defaultCacheSize(), deleteListener);
            // With merge, the fresh map takes in the entries of the map that was current, so items
            // added before a file was chosen are not lost.
            if (merge && previous != null) {
                cache.merge(previous);
            }
            // The delete listener was already passed to the constructor; the status listener must
            // be set here or status changes in the new map would neither broadcast nor mark it
            // unsaved.
            cache.statusListener = statusListener;
            registerMap(filename, cache);
            loadFile(filename);
        } else {
            // A registered map may not carry this service's listeners, so both are attached before
            // it becomes current.
            map.deleteListener = deleteListener;
            map.statusListener = statusListener;
            // The map != cache test keeps a map from merging into itself, which happens when the
            // registered map is already the current one.
            if (merge && cache != null && map != cache) {
                map.merge(cache);
            }
            cache = map;
        }
        // The name is updated only after cache points at the matching map, so the download
        // receiver's current-file check lines up with the map it then updates.
        currentFilename = filename;
    }

    /**
     * Starts a save only when a status change came after the last confirmed save; otherwise it
     * does nothing.
     */
    private void saveCurrentCache()
    {
        if (hasUnsavedChanges()) {
            System.currentTimeMillis();
            // startSaver may still drop the request when a save of the same file name is already
            // running.
            startSaver(currentFilename, cache);
        }
    }

    /**
     * Called when leaving the current file. The map is re-registered under the old name before
     * cache is replaced, so the saver can still reach it by name, and the save starts even without
     * unsaved changes.
     */
    private void flushCurrentCache()
    {
        registerMap(currentFilename, cache);
        saveCache(currentFilename);
    }

    /**
     * Whatever file name is passed, the map saved is the current one.
     */
    private void saveCache(final String filename)
    {
        startSaver(filename, cache);
    }

    /**
     * A fresh service has both stamps at 0 and so reports no unsaved changes until the first
     * status change.
     */
    private boolean hasUnsavedChanges()
    {
        return lastChangeTime > lastSaveTime;
    }

    private void startSaver(final String filename, final AudioCacheMap map)
    {
        // A request for the name already in savingFilename is dropped, not queued. A different
        // name starts another saver and replaces savingFilename, so the saver receiver then only
        // reacts to events for the newer name.
        if (filename != null && filename.length() > 0 && map != null && !filename.equals(savingFilename)) {
            final Intent saverIntent = new Intent(this, AudioCacheSaver.class);
            // The intent carries only the file name, so the map is put in the static registry
            // first, where getMap can return it under that name.
            registerMap(filename, map);
            saverIntent.putExtra("com.VelviFen.extra.FILENAME", filename);
            savingFilename = filename;
            // On Android O and later a service started this way must call startForeground soon
            // after starting, which is up to the started service.
            ContextCompat.startForegroundService(this, saverIntent);
        }
    }

    /**
     * Each started download adds one to activeDownloads; the receivers subtract one when a counted
     * download finishes, is cancelled or fails, and leave foreground at zero.
     */
    private void startForegroundNotification(final Notification notification)
    {
        activeDownloads++;
        // Reusing the same notification id means a second download replaces the shown notification
        // rather than adding another.
        startForeground(R.id.audio_download_notification, notification);
    }

    private NotificationCompat.Builder getNotificationBuilder()
    {
        if (notificationBuilder == null) {
            // The channel id matches the channel created in onCreate, which Android O and later
            // need before the notification can show.
            notificationBuilder = new NotificationCompat.Builder(this.getApplicationContext(), "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }
        return notificationBuilder;
    }

    //
    // public methods
    //

    final void loadFile(final String filename)
    {
        // A load of the name already in loadingFilename is dropped. loadingFilename is cleared
        // again by the loader receiver on CANCELLED, ERROR, FILE_NOT_FOUND, or on LOADED when the
        // file is the current one.
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            final Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
            loaderIntent.putExtra("com.VelviFen.extra.FILENAME", filename);
            loadingFilename = filename;
            // Started as an ordinary service, unlike the saver, which is started as a foreground
            // service.
            startService(loaderIntent);
            // Starting the load here satisfies a deferred request for the same file, so it is
            // cleared and the saver receiver does not load it again.
            if (filename.equals(pendingLoadFilename)) {
                pendingLoadFilename = "";
            }
        }
    }

    public final void queueMergeAndDelete(final String filename)
    {
        // The name must not be null. Names flagged as not found and the current file are skipped;
        // the load does not touch loadingFilename, so it neither blocks nor is blocked by
        // loadFile.
        if (filename.length() > 0 && !isMarkedNotFound(this, filename) && !filename.equals(currentFilename)) {

            final Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
            loaderIntent.putExtra("com.VelviFen.extra.FILENAME", filename);
            // This flag routes the loader's reply to the merge branch of the loader receiver,
            // which folds that file's entries into the current map and then deletes the file.
            loaderIntent.putExtra("com.VelviFen.extra.MERGE_AND_DELETE", true);

            startService(loaderIntent);
        }
    }

    /**
     * Example: with no current file, switching to "a" makes a map for "a" that keeps the existing
     * entries. Later switching to "b" first registers and saves the map under "a", then makes "b"
     * current without carrying over the entries of "a".
     */
    public final void switchCacheFile(final String filename)
    {
        if (filename.length() > 0) {
            if (cache != null) {
                if (filename.equals(currentFilename)) {
                    // Switching to the file that is already current changes nothing and starts no
                    // save or load.
                    return; // do nothing
                }
                if (currentFilename != null && currentFilename.length() > 0) {
                    // The old file is registered and saved before the switch, so its entries stay
                    // reachable and get written out.
                    flushCurrentCache();
                }
                else {
                    // merge unknowns
                    setCurrentFile(filename, true);
                    return;
                }
            }
            // Also reached when cache is null, where setCurrentFile finds nothing to merge.
            setCurrentFile(filename, false);
        }
    }

    /**
     * These item setters forward to the current map and do nothing once onDestroy has set cache to
     * null.
     */
    public final void setItemProgress(final String file, final int progress, final CacheState status)
    {
        if (cache != null) {
            cache.setProgress(file, progress, status);
        }
    }

    public final void setItemSize(final String file, final int size)
    {
        if (cache != null) {
            cache.setSize(file, size);
        }
    }

    public final void setItemCompleted(final String file, final boolean completed)
    {
        if (cache != null) {
            cache.setCompleted(file, completed);
        }
    }

    public final void setItemStatus(final String file, final CacheState status)
    {
        if (cache != null) {
            cache.setStatus(file, status);
        }
    }

    /**
     * Falls back to CacheItem.empty() when there is no current map.
     */
    public final CacheItem getItem(final String file)
    {
        if (cache != null) {
            return cache.getItem(file);
        }
        return CacheItem.empty();
    }

    /**
     * Plain download: the cached copy is kept if its file exists, nothing plays afterwards.
     */
    public final boolean downloadFile(final String url)
    {
        return download(url, false, false, null);
    }

    /**
     * Returns true when the URL is already pending, when a cached copy exists on disk, or when a
     * download was started; returns false with no map, a null or empty URL, or networking
     * disabled.
     */
    public final boolean download(final String url, final boolean allowOverwrite, final boolean autoplay, final PendingIntent autoplayIntent)
    {
        // Checked first, so a repeated request for a pending URL neither starts another downloader
        // nor counts again towards the notification.
        if (isDownloading(url)) {
            return true;
        }

        if (cache != null  && url != null && url.length() > 0) {

            // A cached entry whose file is gone on disk falls through and is downloaded again.
            if (!allowOverwrite && cache.isCached(url)) {

                final String toPath = cache.getPath(url);
                final File file = new File(toPath);

                if (file.exists()) {

                    // NONE rather than DOWNLOADED is set for an item that was already on disk;
                    // listeners learn about it from the ALREADY_IN_CACHE broadcast.
                    cache.setStatus(url, CacheState.NONE);
                    broadcastAlreadyInCache(url, toPath);
                    return true;
                }
            }

            // Checked after the cache lookup, so a cached file is still reported with networking
            // disabled, while a new download needs it enabled.
            if (NetworkSettings.isEnabled()) {

                cache.setStatus(url, CacheState.QUEUED);
                // mkdirs returns false when the directory exists or cannot be made; the result is
                // not checked here.
                final File dir = new File(cache.getDirectory());
                dir.mkdirs();

                // The new path is stored before the downloader starts, so TO_PATH below reads it
                // back from the map.
                String toPath = cache.createPath(url);
                cache.setPath(url, toPath);

                // The foreground notification counts only a download that really starts: the
                // receivers count it out again when it ends.
                startForegroundNotification(getNotificationBuilder()
                    .setContentText("")
                    .build());

                // download file
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.VelviFen.extra.FROM_URI", url);
                intent.putExtra("com.VelviFen.extra.TO_PATH", cache.getPath(url));
                intent.putExtra("com.VelviFen.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.VelviFen.extra.AUTOPLAY", autoplay);
                // Tags the download with the cache file current now; the receiver compares it with
                // currentFilename to tell whether the result belongs to the active map.
                intent.putExtra("com.VelviFen.extra.AUDIO_CACHE_FILENAME", currentFilename);
                intent.putExtra("com.VelviFen.extra.TIMESTAMP", System.currentTimeMillis());

                if (autoplayIntent != null) {
                    intent.putExtra("com.VelviFen.extra.AUTOPLAY_INTENT", autoplayIntent);
                }

                intent.putExtra("com.VelviFen.extra.OVERWRITE", false);

                ArrayList<String> unacceptable = new ArrayList<>();
                // The downloader is told to reject text/html responses, so an HTML page served in
                // place of audio is not stored.
                unacceptable.add("text/html");

                intent.putStringArrayListExtra("com.VelviFen.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
                startService(intent);

                // LocalBroadcastManager delivers on the main thread after this method returns, so
                // the URL is in the pending set before any broadcast about it is handled.
                addPendingDownload(url);
                return true;
            }
        }
        return false;
    }

    /**
     * The set is created on first use and set back to null by the receivers when it empties;
     * adding a URL already present leaves it unchanged.
     */
    private void addPendingDownload(final String url)
    {
        // lazy init of set
        if (pendingDownloads == null) {
            pendingDownloads = new android.support.v4.util.ArraySet<>();
        }
        pendingDownloads.add(url);
    }

    /**
     * The argument is the source URL the download was started with; a null set or null argument
     * gives false.
     */
    final boolean isDownloading(final String filename)
    {
        return pendingDownloads != null && filename != null && pendingDownloads.contains(filename);
    }

    /**
     * Returns false with no map, an empty key, networking disabled, or an uncached key; otherwise
     * true, even while the delete still runs or if it later fails.
     */
    public final boolean deleteFile(final String filePath)
    {
        if (cache != null && filePath != null && filePath.length() > 0 && NetworkSettings.isEnabled() && cache.isCached(filePath)) {
            // get path from URL
            final String path = cache.getPath(filePath);
            if (path != null && path.length() > 0) {
                final File file = new File(path);
                // An existing file is deleted on a background task, and the item is reset only
                // when that task reports success.
                if (file.exists()) {
                    // start a file delete operation
                    FileDeleteTask deleter = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public final void onComplete(boolean success) {
                            if (success) {
                                cache.setCompleted(filePath, false);
                                cache.setStatus(filePath, CacheState.NONE);
                                broadcastDeleted(filePath, path);
                            }
                            else {
                                broadcastErrorMessage(filePath, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    });
                    deleter.execute(path);
                }
                else {
                    // just update
                    cache.setCompleted(filePath, false);
                    cache.setStatus(filePath, CacheState.NONE);
                }
            }
        }
        else {
            return false;
        }
        return true;
    }

    public final void cancelDownload(final String url)
    {
        // Only queued or running downloads are cancelled; the counters change later, when the
        // downloader's CANCELLED broadcast reaches the receiver.
        if (cache != null && url != null && url.length() > 0) {

            CacheState status = cache.getStatus(url);

            if (status == CacheState.QUEUED || status == CacheState.DOWNLOADING) {

                // Uses the application context and the CANCEL action so the running downloader can
                // match the URL.
                Intent intent = new Intent("com.VelviFen.FileDownloader.action.CANCEL", null, this.getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.VelviFen.extra.FROM_URI", url);
                intent.putExtra("com.VelviFen.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.VelviFen.extra.AUDIO_CACHE_FILENAME", currentFilename);

                this.startService(intent);
            }
        }
    }

    public final boolean isItemCached(final String file)
    {
        if (cache != null) {
            return cache.isCached(file);
        }
        return false;
    }

    /**
     * Returns the empty string when there is no current map.
     */
    public final String getCacheDirectory()
    {
        String directory = "";
        if (cache != null) {
            directory = cache.getDirectory();
        }
        return directory;
    }

    public final boolean containsItem(final String file)
    {
        if (cache != null) {
            return cache.contains(file);
        }
        return false;
    }

    public final String getItemPath(final String file)
    {
        if (cache != null) {
            return cache.getPath(file);
        }
        return "";
    }

    /**
     * Reverse lookup from a local path to its key; the empty string when there is no current map.
     */
    public final String getItemKey(final String path)
    {
        if (cache != null) {
            return cache.getKey(path);
        }
        return "";
    }

    //
    // broadcast methods
    //

    final void broadcastCancelled(final String filename)
    {
        // Each of these broadcasts adds CATEGORY_DEFAULT, so the receiving filters must declare
        // that category as well.
        Intent intent = new Intent();
        intent.setAction("com.VelviFen.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.VelviFen.extra.FILENAME", filename);

        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(final String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.VelviFen.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.VelviFen.extra.FILENAME", filename);

        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastError()
    {
        Intent intent = new Intent();
        intent.setAction("com.VelviFen.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The FILE extra is the empty string, so a listener receives an error not tied to an item
        // and no ERROR_MESSAGE.
        intent.putExtra("com.VelviFen.extra.FILE", "");

        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(final String file, final String message)
    {
        Intent intent = new Intent();
        intent.setAction("com.VelviFen.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.VelviFen.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.VelviFen.extra.FILE", file);

        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(final String file, final String path)
    {
        Intent intent = new Intent();
        intent.setAction("com.VelviFen.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Uses the same FROM_URI and TO_PATH extras as DOWNLOADED, so one handler can read both.
        intent.putExtra("com.VelviFen.extra.FROM_URI", file);
        intent.putExtra("com.VelviFen.extra.TO_PATH", path);

        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(final String from, final String to)
    {
        Intent intent = new Intent();
        intent.setAction("com.VelviFen.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.VelviFen.extra.FROM_URI", from);
        intent.putExtra("com.VelviFen.extra.TO_PATH", to);

        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(final String from, final String to)
    {
        Intent intent = new Intent();
        // Sent only from download, when a cached copy exists on disk.
        intent.setAction("com.VelviFen.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.VelviFen.extra.FROM_URI", from);
        intent.putExtra("com.VelviFen.extra.TO_PATH", to);

        localBroadcastManager.sendBroadcast(intent);
    }

    //
    // override methods
    //

    @Override
    public IBinder onBind(Intent intent)
    {
        // Hands out a new binder on each bind; clients reach this instance through it.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Must be assigned before any listener or receiver broadcasts, since every broadcast
        // method uses it without a null check.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // create notification channel for O, which is needed by foreground service notification
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // Replaces a missing map or the shared EMPTY instance, so the status listener set next is
        // not put on that shared object.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(defaultCacheSize(), deleteListener);
        }
        // From here on status changes stamp lastChangeTime and are broadcast.
        cache.statusListener = statusListener;

        // start file downloader receiver
        if (downloaderReceiver == null) {
            // register broadcast receiver
            IntentFilter intentFilter = new IntentFilter("com.VelviFen.FileDownloader.broadcast.DOWNLOADED");
            // The downloader reports start, progress, end, cancel and error; all five go to the
            // same receiver.
            intentFilter.addAction("com.VelviFen.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.VelviFen.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.VelviFen.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.VelviFen.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }

        // start file saver receiver
        if (saverReceiver == null) {
            // register broadcast receiver
            IntentFilter intentFilter = new IntentFilter("com.VelviFen.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.VelviFen.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.VelviFen.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
                // Clears any save guard, so the first save request is not dropped.
                savingFilename = "";
            }
        }

        // start loading receiver
        if (loaderReceiver == null) {
            // register broadcast receiver
            IntentFilter intentFilter = new IntentFilter("com.VelviFen.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.VelviFen.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.VelviFen.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.VelviFen.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
                // Clears any load guard, so the first load request is not dropped.
                loadingFilename = "";
            }
        }

        /** update local broadcasting receiver*/
        if (updaterReceiver == null) {
            /** register broadcast receiver */
            IntentFilter intentFilter = new IntentFilter("com.VelviFen.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.VelviFen.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.VelviFen.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // The service is not restarted by the system after being killed while idle.
        int result = Service.START_NOT_STICKY;

        // Every start intent must carry an action; one without it would throw on the equals call
        // below.
        final String action = intent.getAction();

        // start service, nothing else to do
        if (action.equals("com.VelviFen.AudioCache.action.START")) {

        }
        else if (action.equals("com.VelviFen.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.VelviFen.extra.FILENAME");
            // A missing or empty file name falls back to the current file.
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            // With ONLY_IF_CHANGED the save is skipped unless a status change came after the last
            // confirmed save.
            final boolean onlyIfChanged = intent.getBooleanExtra("com.VelviFen.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasUnsavedChanges()) {
                saveCache(filename);
            }
        }
        else if (action.equals("com.VelviFen.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.VelviFen.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            loadFile(filename);
        }
        else if (action.equals("com.VelviFen.AudioCache.action.SET_ITEM")) {

        }
        else if (action.equals("com.VelviFen.AudioCache.action.DOWNLOAD")) {
            boolean overwrite = intent.getBooleanExtra("com.VelviFen.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.VelviFen.extra.AUTOPLAY", false);
            // The autoplay PendingIntent is handed on to the downloader, which returns it in its
            // DOWNLOADED broadcast.
            PendingIntent pendingIntent = (PendingIntent) intent.getParcelableExtra("com.VelviFen.extra.AUTOPLAY_INTENT");
            download(intent.getStringExtra("com.VelviFen.extra.FROM_URI"), overwrite, autoplay, pendingIntent);
        }
        else if (action.equals("com.VelviFen.AudioCache.action.DELETE")) {
            deleteFile(intent.getStringExtra("com.VelviFen.extra.FROM_URI"));
        }
        return result;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        // Returning true makes the system call onRebind when a client binds again after all
        // clients unbound.
        return true; // service can rebind, if false we cannot rebind
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    @Override
    public void onDestroy()
    {
        // Receivers are removed first so no result handler runs while the service tears down.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // savingFilename is cleared before saveCurrentCache, so a final save of a name already
            // being saved is not dropped; its SAVED broadcast is no longer received.
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Runs while cache is still set; afterwards listeners are detached and cache is nulled, so
        // the public methods do nothing or return their defaults.
        saveCurrentCache();
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    //
    // public classes
    //

    public class FileDownloaderReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // True when the event is tagged with the current file; for other files the map is
            // updated only if it already holds the URL.
            boolean activeCacheFile = false;
            final String action = intent.getAction();
            final String file = intent.getStringExtra("com.VelviFen.extra.AUDIO_CACHE_FILENAME");
            if (file != null && file.equals(currentFilename)) {
                activeCacheFile = true;
            }
            if ("com.VelviFen.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String url = intent.getStringExtra("com.VelviFen.extra.FROM_URI");
                if (url != null && url.length() > 0 && (activeCacheFile || cache.contains(url))) { // update only if either cache is active file or it's a mute update to an inactive cache
                    final String path = intent.getStringExtra("com.VelviFen.extra.TO_PATH");
                    cache.setStatus(url, CacheState.DOWNLOADING);
                    // The URL is added again in case the download was started elsewhere; adding
                    // one already present changes nothing.
                    addPendingDownload(url);
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.VelviFen.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.VelviFen.extra.FROM_URI", url);
                    downloadingIntent.putExtra("com.VelviFen.extra.TO_PATH", path);
                    localBroadcastManager.sendBroadcast(downloadingIntent);
                }
            }
            // A download counts towards the foreground notification only if it belongs to the
            // current file or is still pending.
            if ("com.VelviFen.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String url = intent.getStringExtra("com.VelviFen.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (activeCacheFile || cache.contains(url)) { // update only if either cache is active file or it's a mute update to an inactive cache
                        final String path = intent.getStringExtra("com.VelviFen.extra.TO_PATH");
                        cache.setCompleted(url, true);
                        cache.setStatus(url, CacheState.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.VelviFen.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent pendingIntent = (PendingIntent) intent.getParcelableExtra("com.VelviFen.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    // Asks for playback as soon as the file is stored; a cancelled
                                    // PendingIntent is ignored.
                                    pendingIntent.send();
                                }
                                catch (PendingIntent.CanceledException e) {
                                    // mute
                                }
                            }
                        }
                        // Worked out before the URL leaves the pending set, since isDownloading
                        // would be false afterwards. Example: with two downloads counted, the
                        // first end leaves 1 and the notification stays; the second brings 0,
                        // saves the cache and removes the notification.
                        boolean countable = activeCacheFile || isDownloading(url);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(url);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(url, path);
                        if (countable) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }
                    // A result for another cache file is handed to the updater service so it can
                    // be written into that file.
                    if (!activeCacheFile) { // queue the update
                        final String path = intent.getStringExtra("com.VelviFen.extra.TO_PATH");
                        if (file != null && !file.isEmpty() && url != null && !url.isEmpty() && path != null && !path.isEmpty()) {
                            final Intent updaterIntent = new Intent("com.VelviFen.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // Copies all downloader extras, including the autoplay ones, then
                                // sets the file, key and path the updater reads.
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.VelviFen.extra.AUDIO_CACHE_FILENAME", file);
                            updaterIntent.putExtra("com.VelviFen.extra.KEY", url);
                            updaterIntent.putExtra("com.VelviFen.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }
            else if ("com.VelviFen.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String url = intent.getStringExtra("com.VelviFen.extra.FROM_URI");
                if (url != null && url.length() > 0 && (activeCacheFile || cache.contains(url))) { // update only if either cache is active file or it's a mute update to an inactive cache
                    final long progress = intent.getLongExtra("com.VelviFen.extra.PROGRESS_BYTES", 0);
                    final long total = intent.getLongExtra("com.VelviFen.extra.TOTAL_BYTES", 0);
                    final String path = intent.getStringExtra("com.VelviFen.extra.TO_PATH");
                    // file name part of the path
                    String fileName = "";
                    if (path != null) {
                        fileName = path;
                        final int startFileAt;
                        int pos = path.lastIndexOf('/');
                        if (pos < 0) {
                            pos = path.lastIndexOf('\\');
                        }
                        if (pos >= 0) {
                            startFileAt = pos + 1;
                            fileName = path.substring(startFileAt);
                        }
                    }
                    // Byte counts are narrowed to int for setProgress, which keeps only the low 32
                    // bits of each long.
                    final Notification notification = getNotificationBuilder()
                        .setContentText(fileName)
                        .setProgress((int)total, (int)progress, false)
                        .build();
                    // Same id as the foreground notification, so this updates it in place.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            else if ("com.VelviFen.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String url = intent.getStringExtra("com.VelviFen.extra.FROM_URI");
                if (url != null && url.length() > 0 && (activeCacheFile || cache.contains(url))) { // update only if either cache is active file or it's a mute update to an inactive cache
                    // The status is set for any matching event, while the counter only drops for
                    // downloads counted under the same rule as DOWNLOADED.
                    cache.setStatus(url, CacheState.CANCELLED);
                    if (activeCacheFile || isDownloading(url)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(url);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.VelviFen.FileDownloader.broadcast.ERROR".equals(action)) {
                final String url = intent.getStringExtra("com.VelviFen.extra.FROM_URI");
                if (url != null && url.length() > 0 && (activeCacheFile || cache.contains(url))) { // update only if either cache is active file or it's a mute update to an inactive cache
                    // The downloader's own message is passed on when present; otherwise a generic
                    // error with an empty file is sent.
                    cache.setStatus(url, CacheState.ERROR);
                    final String errorMessage = intent.getStringExtra("com.VelviFen.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.VelviFen.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.VelviFen.extra.ERROR_MESSAGE", errorMessage);
                        errorIntent.putExtra("com.VelviFen.extra.FILE", url);
                        localBroadcastManager.sendBroadcast(errorIntent);
                    }
                    else {
                        broadcastError();
                    }
                    // Same countdown as on cancel: a counted download that failed still frees its
                    // slot and, at zero, saves and leaves foreground.
                    if (activeCacheFile || isDownloading(url)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(url);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            }
        }

    }

    /**
     * Reacts only to events for savingFilename, so events from a save that has since been replaced
     * by a save of another name are ignored.
     */
    public class AudioCacheSaverReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.VelviFen.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String filename = intent.getStringExtra("com.VelviFen.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // Stamping the save time here makes hasUnsavedChanges false until the next
                    // status change.
                    lastSaveTime = System.currentTimeMillis();
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.VelviFen.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.VelviFen.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(savedIntent);
                    savingFilename = "";
                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        // After the save finishes, a load deferred behind it is started; the field
                        // is cleared even when loadFile drops the request.
                        loadFile(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            }
            else if ("com.VelviFen.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.VelviFen.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // The service's CANCELLED broadcast is shared by saves and loads and carries
                    // only the file name.
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        loadFile(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            }
            else if ("com.VelviFen.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.VelviFen.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        loadFile(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            }
        }

    }

    /**
     * Handles both plain loads of the current file and merge loads started by queueMergeAndDelete,
     * told apart by the MERGE_AND_DELETE extra.
     */
    public class AudioCacheLoaderReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if ("com.VelviFen.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra("com.VelviFen.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    final boolean mergeAndDelete = intent.getBooleanExtra("com.VelviFen.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {

                        // Example: with "main" current holding A and "old" loaded with B, the map
                        // for "old" takes in A, becomes current and is registered under "main";
                        // "old" is then deleted, flagged as not found and dropped from the
                        // registry.
                        if (filename != null && filename.length() > 0 && !filename.equals(currentFilename)) {

                            AudioCacheMap map = getMap(filename);

                            if (map != null) {

                                if (map != null) {
                                    map.deleteListener = deleteListener;
                                    map.statusListener = statusListener;
                                    if (map != cache && cache != null) {
                                        map.merge(cache);
                                    }
                                    cache = map;
                                    registerMap(currentFilename, cache);
                                }
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory.
                                final File file = getFileStreamPath(filename);
                                final String path = file.getAbsolutePath();
                                final String name = filename;
                                if (file.exists()) {
                                    // start a file delete operation
                                    FileDeleteTask deleter = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public final void onComplete(boolean success) {

                                        }
                                    });
                                    // The delete result is not used; the flag and registry changes
                                    // below happen whatever the outcome.
                                    deleter.execute(path);
                                }
                                // Flagged even when the file was already gone, so the same name is
                                // never queued for merging again.
                                markNotFound(AudioCacheService.this, name);
                                if (filename != null && filename.length() > 0) {
                                    if (cacheMaps != null) {
                                        cacheMaps.remove(filename);
                                    }
                                }
                                // Marks the merged map as unsaved, so the next saveCurrentCache
                                // writes the combined entries to the current file.
                                lastChangeTime = System.currentTimeMillis();
                                broadcastLoaded(filename);
                            }
                        }
                    }
                    else if (filename.equals(currentFilename)) {
                        // If the registry now holds a different map under this name, that map
                        // takes in the entries gathered meanwhile and becomes current; if it is
                        // the same object, only the listeners are attached again.
                        setCurrentFile(filename, true);
                        if (filename.equals(pendingLoadFilename)) {
                            pendingLoadFilename = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        // Only a LOADED for the current file clears the load guard.
                        loadingFilename = "";
                    }
                }
            }
            if ("com.VelviFen.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.VelviFen.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            }
            else if ("com.VelviFen.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String filename = intent.getStringExtra("com.VelviFen.extra.FILENAME");
                // A merge source that does not exist is flagged so queueMergeAndDelete skips it
                // from then on; no error is broadcast for it.
                if (intent.getBooleanExtra("com.VelviFen.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                }
                else if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
            else if ("com.VelviFen.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.VelviFen.extra.FILENAME");
                // Errors from merge loads are not reported; only the load being tracked in
                // loadingFilename raises an error.
                if (!intent.getBooleanExtra("com.VelviFen.extra.MERGE_AND_DELETE", false) && filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }

    }

    /**
     * Ends downloads whose result the updater wrote into another cache file, with the same
     * countdown used by the download receiver.
     */
    public class AudioCacheUpdaterReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.VelviFen.AudioCacheUpdater.broadcast.SAVED".equals(action)) {

                /** get key */
                final String key = intent.getStringExtra("com.VelviFen.extra.KEY");
                if (key != null && key.length() > 0) {

                    /** get path */
                    final String path = intent.getStringExtra("com.VelviFen.extra.PATH");

                    /** autoplay if set */
                    boolean autoplay = intent.getBooleanExtra("com.VelviFen.extra.AUTOPLAY", false);
                    if (autoplay) {
                        // The updater passes back the extras copied from the downloader, so the
                        // autoplay request survives the detour.
                        PendingIntent pendingIntent = (PendingIntent) intent.getParcelableExtra("com.VelviFen.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            }
                            catch (PendingIntent.CanceledException e) {
                                // mute
                            }
                        }
                    }

                    // A download still pending here frees its slot in the counter; otherwise only
                    // the DOWNLOADED broadcast is sent.
                    if (isDownloading(key)) {

                        /** manage download flags */
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                    else {
                        broadcastDownloaded(key, path);
                    }
                }
            }
            else if ("com.VelviFen.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {

                /** get key */
                final String key = intent.getStringExtra("com.VelviFen.extra.KEY");
                // Cancel and error from the updater only release a pending download; unlike
                // success, they send no broadcast.
                if (key != null && key.length() > 0 && isDownloading(key)) {

                    /** manage download flags */
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrentCache();
                        stopForeground(true);
                    }
                }
            }
            else if ("com.VelviFen.AudioCacheUpdater.broadcast.ERROR".equals(action)) {

                /** get key */
                final String key = intent.getStringExtra("com.VelviFen.extra.KEY");
                // Same release as on cancel: the URL leaves the pending set and, at zero active
                // downloads, the cache is saved and the notification removed.
                if (key != null && key.length() > 0 && isDownloading(key)) {

                    /** manage download flags */
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrentCache();
                        stopForeground(true);
                    }
                }
            }
        }

    }
    
}
