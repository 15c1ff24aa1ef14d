/*
 * Runs an Android service that owns the active audio cache map, starts worker services that
 * download files and save, load or update cache maps, and turns their local broadcasts back into
 * item status changes and its own local broadcasts. Cache maps live in a static map keyed by cache
 * filename, which registerCache and getCache share with the workers. The active map is held in
 * cache and named by currentFilename, and switchCache or mergeAndDelete replace it. Each download
 * enters foreground through download and is counted in activeDownloads. The receivers call
 * finishDownload, which drops foreground and saves the map if it changed, once the count reaches
 * zero. A repeat save or load request for a name already being saved or loaded is ignored until
 * its worker reports back.
 */
package com.norverex.akurelatrisuaka;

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
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Manages the audio cache.
 * Starts {@link FileDownloader} to perform downloads.  Starts
 * and receives feedback from {@link AudioCacheSaver}, {@link AudioCacheLoader}
 * and {@link AudioCacheUpdater}.
 * The cache is stored in an {@link AudioCacheMap}; cache maps are shared
 * through a static map keyed by filename.
 */
public class AudioCacheService extends Service implements AudioCacheApi {

     // Cache maps by filename.
    private static Map<String, AudioCacheMap> cacheMaps;

     // The currently active cache filename.
    String currentFilename = "";

    /**
     * Capacity passed to every AudioCacheMap this service creates: the field initializer,
     * switchCache and onCreate all use it.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    /**
     * Name the AudioCacheSaver is writing. startSaver ignores a second request for the same name
     * until the saver receiver resets this to "" on SAVED, CANCELLED or ERROR. It is null until
     * onCreate registers the saver receiver.
     */
    private String savingFilename;
    /**
     * Name the AudioCacheLoader is reading. loadCache ignores a repeat request for it, and the
     * loader receiver resets it to "" on an ordinary LOADED, CANCELLED, FILE_NOT_FOUND or ERROR.
     */
    private String loadingFilename;
    /**
     * A load to run once the current save ends: when it is non-empty after a save result, the
     * saver receiver passes it to loadCache and empties it. loadCache and the loader receiver also
     * empty it once that name is loaded.
     */
    private String pendingFilename = "";
    /**
     * Wall-clock millis of the last status change and of the last successful save, both 0 at
     * start. Example: a change at 1000 with the last save at 900 counts as unsaved, and a save
     * finishing at 1200 clears that until the next change.
     */
    private long lastChangeTime;
    private long lastSaveTime;

    // URLs currently being downloaded.
    private Set<String> downloadingSet;

    /**
     * Set in onCreate. The progress handler uses it to re-post the foreground notification.
     */
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Number of foreground starts not yet matched by finishDownload. startForegroundNotification
     * raises it, and finishDownload lowers it and clamps it at zero.
     */
    private int activeDownloads;

    /**
     * The four receivers are created and registered with the local broadcast manager in onCreate,
     * then unregistered and nulled in onDestroy.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Every call uses the same notification id, so repeated calls replace the one notification
     * rather than adding more. Each call must be balanced by one finishDownload, or the service
     * stays in foreground.
     */
    private void startForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Hands a finished download to AudioCacheUpdater so it is recorded in a cache map other than
     * the current one. It returns without doing anything if any of the three strings is null or
     * empty.
     */
    private void startUpdater(String audioCacheFilename, String key, String filePath, Intent intent) {
        if ((audioCacheFilename == null) || audioCacheFilename.isEmpty()
                || (key == null) || key.isEmpty()
                || (filePath == null) || filePath.isEmpty()) {
            return;
        }
        // The caller's extras, such as the autoplay flag and its PendingIntent, are copied first.
        // The three puts that follow come after them, so they win over any extras of the same
        // name.
        Intent updaterService = new Intent("com.norverex.akurelatrisuaka.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
        if (intent != null) {
            updaterService.putExtras(intent.getExtras());
        }
        updaterService.putExtra("com.norverex.akurelatrisuaka.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
        updaterService.putExtra("com.norverex.akurelatrisuaka.extra.KEY", key);
        updaterService.putExtra("com.norverex.akurelatrisuaka.extra.PATH", filePath);
        // Started as a foreground service, so on Android O and later the platform requires the
        // started service to call startForeground soon after it starts.
        ContextCompat.startForegroundService(this, updaterService);
    }

    /**
     * Optional extra observer. statusListener calls it after broadcasting each status change and
     * skips it while it is null.
     */
    private AudioCacheApi.StatusListener listener;

    /**
     * Given to every map the service creates or adopts. It turns each delete that the map reports
     * into a DELETED broadcast, or into an ERROR broadcast whose localized message includes the
     * path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleteResult(String key, String path, boolean succeeded) {
            if (succeeded) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    // The currently active file cache content.
    AudioCacheMap cache = new AudioCacheMap(defaultCacheSize(), deleteListener);

    // Observer of changes to cache status.  The cache sends status updates
    // to the observer, which broadcasts them.
    private AudioCacheApi.StatusListener statusListener = new AudioCacheApi.StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.Status newStatus) {
            // Recording the time first marks the cache as unsaved, so the next saveIfChanged or
            // ONLY_IF_CHANGED save request writes it. Every status change from the map also
            // becomes a STATUS_CHANGE broadcast.
            lastChangeTime = System.currentTimeMillis();
            broadcastStatus(key, newStatus);
            if (listener != null) {
                listener.onStatusChanged(key, newStatus);
            }
        }
    };

    /**
     * The shared map is created lazily as a ConcurrentHashMap, which rejects null keys and values.
     * A null cache therefore removes the entry instead of being stored, and a null or empty name
     * is ignored.
     */
    public static void registerCache(String name, AudioCacheMap cache) {
        if ((name == null) || (name.length() <= 0)) return;
        if (cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
        }
        if (cacheMaps != null) {
            if (cache != null) {
                cacheMaps.put(name, cache);
            } else {
                cacheMaps.remove(name);
            }
        }
    }

    /**
     * Sets the boolean "notfound_" + filename to true in the private preferences file
     * "AudioCacheService". For example, "songs.dat" gives the key "notfound_songs.dat". apply()
     * writes the change asynchronously, and a null or empty name is ignored.
     */
    private static void markNotFound(Context context, String filename) {
        if ((filename == null) || (filename.length() <= 0)) return;
        SharedPreferences settings = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (settings == null) return;
        SharedPreferences.Editor editor = settings.edit();
        if (editor == null) return;
        editor.putBoolean("notfound_" + filename, true);
        editor.apply();
    }

    /**
     * The map is registered under the name before the saver starts, so the saver can look it up
     * through getCache using the FILENAME extra. savingFilename is set before the start, so a
     * duplicate request that arrives while the saver runs returns at the equals check.
     */
    private void startSaver(String name, AudioCacheMap cache) {
        if ((name == null) || (name.length() <= 0) || (cache == null)) return;
        if (name.equals(savingFilename)) return;
        Intent saverService = new Intent(this, AudioCacheSaver.class);
        registerCache(name, cache);
        saverService.putExtra("com.norverex.akurelatrisuaka.extra.FILENAME", name);
        savingFilename = name;
        ContextCompat.startForegroundService(this, saverService);
    }

    /**
     * Always saves the current map, under whatever name is given, even if that name differs from
     * currentFilename.
     */
    final void saveCache(String name) {
        startSaver(name, cache);
    }

    /**
     * Returns null for a null or empty name, for a name never registered, and before the first
     * registerCache call creates the shared map.
     */
    public static AudioCacheMap getCache(String filename) {
        if ((filename == null) || (filename.length() <= 0) || (cacheMaps == null)) return null;
        return cacheMaps.get(filename);
    }

    /**
     * Merges the current cache into the cache registered under the given
     * filename, makes that the current cache and deletes its file.
     * @param filename Name of the cache to merge and delete.
     * @return True if the cache was found and merged.
     */
    private boolean mergeAndDelete(String filename) {
        if ((filename == null) || (filename.length() <= 0)) return false;
        // The active file is refused, because deleting it would discard the map that is in use.
        if (filename.equals(currentFilename)) return false;
        AudioCacheMap deleteCache = getCache(filename);
        if (deleteCache == null) return false;
        if (deleteCache != null) {
            deleteCache.deleteListener = deleteListener;
            deleteCache.statusListener = statusListener;
            // Entries of the outgoing current map are merged into the loaded map. The identity
            // check keeps a map from being merged into itself.
            if ((deleteCache != cache) && (cache != null)) {
                deleteCache.merge(cache);
            }
            cache = deleteCache;
            // The loaded map is re-registered under the current name, so getCache(currentFilename)
            // and later saves see the merged content while currentFilename stays unchanged.
            registerCache(currentFilename, cache);
        }
        // getFileStreamPath resolves the name inside the app's private files directory. The
        // deletion runs through FileDeleter, and its result is ignored.
        File file = getFileStreamPath(filename);
        String path = file.getAbsolutePath();
        if (file.exists()) {
            new FileDeleter(new FileDeleter.DeleteCallback() {
                @Override
                public void onResult(boolean success) {
                }
            }).execute(path);
        }
        // After the file is flagged in preferences, the registry entry is dropped, so
        // getCache(filename) returns null from then on.
        markNotFound(this, filename);
        if ((filename != null) && (filename.length() > 0) && (cacheMaps != null)) {
            cacheMaps.remove(filename);
        }
        return true;
    }

    /**
     * True only when a status change is newer than the last completed save. Since both values
     * start at 0, it is false until the first change.
     */
    private boolean isChangedSinceSave() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Runs when the last active download finishes and in onDestroy. It saves under currentFilename
     * and is skipped by startSaver if that name is empty.
     */
    private void saveIfChanged() {
        if (isChangedSinceSave()) {
            startSaver(currentFilename, cache);
        }
    }

    /**
     * Every broadcast helper below sends through LocalBroadcastManager with CATEGORY_DEFAULT, so
     * only receivers in this app process whose filter has that action and category get it. Each
     * one needs onCreate to have set localBroadcastManager.
     */
    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.norverex.akurelatrisuaka.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.norverex.akurelatrisuaka.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.norverex.akurelatrisuaka.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.norverex.akurelatrisuaka.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloading(String url, String path) {
        Intent intent = new Intent();
        intent.setAction("com.norverex.akurelatrisuaka.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.norverex.akurelatrisuaka.extra.FROM_URI", url);
        intent.putExtra("com.norverex.akurelatrisuaka.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String url, String path) {
        Intent intent = new Intent();
        intent.setAction("com.norverex.akurelatrisuaka.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.norverex.akurelatrisuaka.extra.FROM_URI", url);
        intent.putExtra("com.norverex.akurelatrisuaka.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(String url, String path) {
        Intent intent = new Intent();
        intent.setAction("com.norverex.akurelatrisuaka.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.norverex.akurelatrisuaka.extra.FROM_URI", url);
        intent.putExtra("com.norverex.akurelatrisuaka.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The status is sent by enum name and the item key goes under the FILE extra. A receiver can
     * rebuild the enum value with CacheItem.Status.valueOf.
     */
    private void broadcastStatus(String key, CacheItem.Status status) {
        Intent intent = new Intent();
        intent.setAction("com.norverex.akurelatrisuaka.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.norverex.akurelatrisuaka.extra.STATUS", status.name());
        intent.putExtra("com.norverex.akurelatrisuaka.extra.FILE", key);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String url, String path) {
        Intent intent = new Intent();
        intent.setAction("com.norverex.akurelatrisuaka.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.norverex.akurelatrisuaka.extra.FROM_URI", url);
        intent.putExtra("com.norverex.akurelatrisuaka.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * A generic ERROR with an empty FILE extra, used when neither a file nor a message is known.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.norverex.akurelatrisuaka.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.norverex.akurelatrisuaka.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String file) {
        Intent intent = new Intent();
        intent.setAction("com.norverex.akurelatrisuaka.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.norverex.akurelatrisuaka.extra.FILE", file);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Same ERROR action as the two helpers above, with a human-readable message and the item key
     * under FILE.
     */
    final void broadcastErrorMessage(String url, String message) {
        Intent intent = new Intent();
        intent.setAction("com.norverex.akurelatrisuaka.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.norverex.akurelatrisuaka.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.norverex.akurelatrisuaka.extra.FILE", url);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Puts its argument under FILENAME. The saver and loader receivers pass it the cache filename
     * whose work was cancelled.
     */
    final void broadcastCancelled(String url) {
        Intent intent = new Intent();
        intent.setAction("com.norverex.akurelatrisuaka.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.norverex.akurelatrisuaka.extra.FILENAME", url);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Built once and reused, on the "audio_cache" channel that onCreate creates on Android O and
     * later. Later setContentText and setProgress calls change this shared builder, which is why
     * download resets the text to "" before building.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                                    "audio_cache")
                            .setContentTitle(getString(R.string.status_downloading))
                            .setCategory(Notification.CATEGORY_SERVICE)
                            .setSmallIcon(android.R.drawable.stat_sys_download)
                            .setTicker("")
                            .setOnlyAlertOnce(true)
                            .setOngoing(true)
                            .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * The set is created lazily, and adding a URL that is already present has no effect.
     */
    private void addDownloading(String filename) {
        if (downloadingSet == null) {
            downloadingSet = new ArraySet<String>();
        }
        downloadingSet.add(filename);
    }

    /**
     * The set is dropped once it empties, so isDownloading falls back to its null check.
     */
    private void removeDownloading(String filename) {
        if (downloadingSet != null) {
            downloadingSet.remove(filename);
            if (downloadingSet.isEmpty()) {
                downloadingSet = null;
            }
        }
    }

    /**
     * Example: two downloads raise the count to 2. The first finish brings it to 1 and the
     * notification stays. The second brings it to 0, starts a save if anything changed, and
     * stopForeground(true) removes the notification. Clamping keeps extra calls from making the
     * count negative.
     */
    private void finishDownload() {
        activeDownloads--;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    final boolean isDownloading(String filename) {
        return (downloadingSet != null) && (filename != null) && downloadingSet.contains(filename);
    }

    /**
     * Set in onCreate, and every broadcast helper and receiver registration uses it.
     */
    LocalBroadcastManager localBroadcastManager;

    /**
     * Keeps what follows the last '/', or the last '\\' only when there is no '/'. Examples:
     * "/data/a.mp3" gives "a.mp3", "C:\\m\\b.mp3" gives "b.mp3", "c.mp3" is returned unchanged and
     * null gives "".
     */
    static String getFileName(String filePath) {
        if (filePath == null) return "";
        int i = filePath.lastIndexOf('/');
        if (i < 0) i = filePath.lastIndexOf('\\');
        if (i >= 0) {
            filePath = filePath.substring(i + 1);
        }
        return filePath;
    }

    /**
     * Downloads a file and stores it in the cache.
     * @param url A URI string to download.
     * @param overwrite [true] downloads even if the file is already cached.
     * @param autoplay [true] plays the audio when downloaded.
     * @param autoplayIntent Sent after the download when autoplay is set.
     */
    public final boolean download(String url, boolean overwrite,
                             boolean autoplay, PendingIntent autoplayIntent) {
        // A URL already counted as downloading returns true without a second foreground start, so
        // activeDownloads is not raised twice for it.
        if (isDownloading(url)) return true;
        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();
        // Foreground starts before validation, so every early return below calls finishDownload
        // exactly once to balance it.
        startForegroundNotification(notification);
        if ((cache == null) || (url == null) || (url.length() <= 0)) {
            finishDownload();
            return false;
        }
        // A cached entry counts only while its file still exists on disk. If the file is gone, the
        // code falls through and downloads it again.
        if (!overwrite && cache.isCached(url)) {
            String filePath = cache.getFilePath(url);
            File file = new File(filePath);
            if (file.exists()) {
                cache.setStatus(url, CacheItem.Status.READY);
                broadcastAlreadyInCache(url, filePath);
                finishDownload();
                return true;
            }
        }
        // When no network is available, the method returns false and leaves the item's status
        // unchanged.
        if (!NetworkChecker.isAvailable()) {
            finishDownload();
            return false;
        }
        // QUEUED goes through statusListener, which marks the cache changed and broadcasts the new
        // status.
        cache.setStatus(url, CacheItem.Status.QUEUED);
        String path = cache.getDirectory();
        File tempFile = new File(path);
        // Creates the cache directory if it is missing. The result is not checked, and an existing
        // directory is left as it is.
        tempFile.mkdirs();
        // The temp path is recorded in the map, while FileDownloader receives the final path
        // through TO_PATH.
        String tempPath = cache.createTempPath(url);
        cache.setTempPath(url, tempPath);
        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("com.norverex.akurelatrisuaka.extra.FROM_URI", url);
        intent.putExtra("com.norverex.akurelatrisuaka.extra.TO_PATH", cache.getFilePath(url));
        intent.putExtra("com.norverex.akurelatrisuaka.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.norverex.akurelatrisuaka.extra.AUTOPLAY", autoplay);
        // Tags the job with the cache that is active now. FileDownloaderReceiver compares this tag
        // with currentFilename to see whether the cache changed while the job ran.
        intent.putExtra("com.norverex.akurelatrisuaka.extra.AUDIO_CACHE_FILENAME", currentFilename);
        intent.putExtra("com.norverex.akurelatrisuaka.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoplayIntent != null) {
            intent.putExtra("com.norverex.akurelatrisuaka.extra.AUTOPLAY_INTENT", autoplayIntent);
        }
        // The downloader is always told false here. The overwrite parameter only decides whether
        // the cached-file shortcut above is taken.
        intent.putExtra("com.norverex.akurelatrisuaka.extra.OVERWRITE", false);
        ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
        unacceptableMimeTypes.add("text/html");
        // text/html is passed as the one MIME type the downloader is told not to accept.
        intent.putStringArrayListExtra("com.norverex.akurelatrisuaka.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
        startService(intent);
        // The URL is recorded after the start, so further calls for it return at the first check
        // until a receiver removes it.
        addDownloading(url);
        return true;
    }

    /**
     * An unregistered name gets a fresh empty map that is registered at once and filled
     * asynchronously. A registered map is reused, and the outgoing cache is merged into it only
     * when mergeCurrentCache is set.
     */
    final void switchCache(String audioCacheFilename, boolean mergeCurrentCache) {
        // Example: switching to "b.cache" when nothing is registered under that name creates an
        // empty map, registers it and starts loading into it. Switching back to a name that is
        // already registered reuses that map.
        AudioCacheMap fetchedCache = getCache(audioCacheFilename);
        if (fetchedCache == null) {
            cache = new AudioCacheMap(defaultCacheSize(), deleteListener);
            // The listener is attached before loading begins, so items the load reports already
            // reach the status broadcasts.
            cache.statusListener = statusListener;
            registerCache(audioCacheFilename, cache);
            loadCache(audioCacheFilename);
        } else {
            // A registered map is rebound to this service's listeners before it becomes current.
            fetchedCache.deleteListener = deleteListener;
            fetchedCache.statusListener = statusListener;
            if (mergeCurrentCache) {
                if ((cache != null) && (fetchedCache != cache)) {
                    fetchedCache.merge(cache);
                }
            }
            cache = fetchedCache;
        }
        // Set in both branches, so downloads started after this call are tagged with the new name.
        currentFilename = audioCacheFilename;
    }

    final void loadCache(String filename) {
        // A null or empty name, or the name already being loaded, is ignored.
        if ((filename == null) || (filename.length() <= 0) || filename.equals(loadingFilename)) return;
        Intent loaderService = new Intent(this, AudioCacheLoader.class);
        loaderService.putExtra("com.norverex.akurelatrisuaka.extra.FILENAME", filename);
        loadingFilename = filename;
        // Started with startService, unlike the saver and updater, which are started as foreground
        // services.
        startService(loaderService);
        if (filename.equals(pendingFilename)) {
            pendingFilename = "";
        }
    }

    /**
     * Like the three setters below, this delegates to the current map and does nothing once
     * onDestroy has cleared it.
     */
    public final void setItemState(String url, int progress, CacheItem.Status status) {
        if (cache != null) {
            cache.setState(url, progress, status);
        }
    }

    public final void setItemProgress(String url, int progress) {
        if (cache != null) {
            cache.setProgress(url, progress);
        }
    }

    public final void setItemStatus(String url, CacheItem.Status status) {
        if (cache != null) {
            cache.setStatus(url, status);
        }
    }

    public final void setItemPinned(String url, boolean pinned) {
        if (cache != null) {
            cache.setPinned(url, pinned);
        }
    }

    /**
     * Download without overwrite and without autoplay.
     */
    public final boolean downloadItem(String url) {
        return download(url, false, false, null);
    }

    public final boolean deleteItem(final String key) {
        // Returns false when the network is unavailable, the key is empty, or the key is not
        // cached. In those cases the item is not touched.
        if ((cache == null) || (key == null)
                || (key.length() <= 0)
                || !NetworkChecker.isAvailable()) return false;
        if (!cache.isCached(key)) return false;
        final String path = cache.getFilePath(key);
        // An empty stored path leaves the item unchanged but still returns true.
        if ((path != null) && (path.length() > 0)) {
            File file = new File(path);
            if (file.exists()) {
                // When the file exists, it is deleted asynchronously. Only a successful delete
                // unpins the item, sets it to READY and broadcasts DELETED, and a failure
                // broadcasts an error message.
                new FileDeleter(new FileDeleter.DeleteCallback() {
                    @Override
                    public void onResult(boolean success) {
                        if (success) {
                            cache.setPinned(key, false);
                            cache.setStatus(key, CacheItem.Status.READY);
                            broadcastDeleted(key, path);
                        } else {
                            broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                        }
                    }
                }).execute(path);
            } else {
                // When the file is already missing, the item is unpinned and set to READY at once,
                // without a DELETED broadcast.
                cache.setPinned(key, false);
                cache.setStatus(key, CacheItem.Status.READY);
            }
        }
        // True means the deletion was started or the state was reset, not that the file is already
        // gone.
        return true;
    }

    /**
     * This getter and those below return neutral defaults (an empty item, false or "") while there
     * is no map, for example after onDestroy.
     */
    public final CacheItem getItem(String url) {
        if (cache != null) {
            return cache.getItem(url);
        } else {
            return CacheItem.empty();
        }
    }

    public final boolean isItemLoaded(String url) {
        if (cache != null) {
            return cache.isLoaded(url);
        } else {
            return false;
        }
    }

    public final boolean hasItem(String url) {
        if (cache != null) {
            return cache.isCached(url);
        } else {
            return false;
        }
    }

    public final String getItemPath(String url) {
        if (cache != null) {
            return cache.getFilePath(url);
        } else {
            return "";
        }
    }

    public final String getItemFilename(String url) {
        if (cache != null) {
            return cache.getFileName(url);
        } else {
            return "";
        }
    }

    public final String getCacheDirectory() {
        if (cache != null) {
            return cache.getDirectory();
        } else {
            return "";
        }
    }

    /**
     * Handles events from {@link FileDownloader}.
     * Events are handled if they belong to the current cache, or if the
     * item is loaded in the current cache.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String audioCacheFilename = intent.getStringExtra("com.norverex.akurelatrisuaka.extra.AUDIO_CACHE_FILENAME");
            // Example: a job started under "a.cache" that reports after a switch to "b.cache" is
            // not current. It still updates the current map when that map has the URL loaded.
            boolean isCurrent = false;
            if ((audioCacheFilename != null) && audioCacheFilename.equals(currentFilename)) {
                isCurrent = true;
            }
            if ("com.norverex.akurelatrisuaka.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String url = intent.getStringExtra("com.norverex.akurelatrisuaka.extra.FROM_URI");
                if ((url == null) || (url.length() <= 0)) return;
                if (isCurrent || cache.isLoaded(url)) {
                    String filePath = intent.getStringExtra("com.norverex.akurelatrisuaka.extra.TO_PATH");
                    cache.setStatus(url, CacheItem.Status.DOWNLOADING);
                    // The URL is recorded again here, so a job that does not belong to the current
                    // cache but is loaded in it is still counted as downloading by the branches
                    // below.
                    addDownloading(url);
                    broadcastDownloading(url, filePath);
                }
            }
            if ("com.norverex.akurelatrisuaka.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String url = intent.getStringExtra("com.norverex.akurelatrisuaka.extra.FROM_URI");
                if ((url == null) || (url.length() <= 0)) return;
                if (isCurrent || cache.isLoaded(url)) {
                    String filePath = intent.getStringExtra("com.norverex.akurelatrisuaka.extra.TO_PATH");
                    // Downloaded items are pinned before their status becomes DOWNLOADED. The
                    // autoplay PendingIntent is sent only when the job asked for autoplay, and a
                    // cancelled intent is ignored.
                    cache.setPinned(url, true);
                    cache.setStatus(url, CacheItem.Status.DOWNLOADED);
                    if (intent.getBooleanExtra("com.norverex.akurelatrisuaka.extra.AUTOPLAY", false)) {
                        PendingIntent pi = intent.getParcelableExtra("com.norverex.akurelatrisuaka.extra.AUTOPLAY_INTENT");
                        if (pi != null) {
                            try {
                                pi.send();
                            } catch (PendingIntent.CanceledException e) {}
                        }
                    }
                    // This is decided before removeDownloading, because the removal changes what
                    // isDownloading returns. Only jobs that were counted release a foreground
                    // count.
                    boolean wasDownloaded = false;
                    if (isCurrent || isDownloading(url)) {
                        wasDownloaded = true;
                    }
                    removeDownloading(url);

                    broadcastDownloaded(url, filePath);

                    if (wasDownloaded) {
                        finishDownload();
                    }
                }
                // A job from another cache is passed to the updater to record in that cache's map,
                // even when the current map also took the result above. A job whose cache filename
                // extra is null is dropped inside startUpdater.
                if (!isCurrent) {
                    String filePath = intent.getStringExtra("com.norverex.akurelatrisuaka.extra.TO_PATH");
                    startUpdater(audioCacheFilename, url, filePath, intent);
                }
            }
            if ("com.norverex.akurelatrisuaka.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String url = intent.getStringExtra("com.norverex.akurelatrisuaka.extra.FROM_URI");
                if ((url == null) || (url.length() <= 0)) return;
                if (isCurrent || cache.isLoaded(url)) {
                    // Byte counts default to 0 and are cast to int for the progress bar, so counts
                    // above Integer.MAX_VALUE wrap. Example: a total of 3000000 with 1500000 read
                    // shows a half-full bar.
                    long currentBytes = intent.getLongExtra("com.norverex.akurelatrisuaka.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.norverex.akurelatrisuaka.extra.TOTAL_BYTES", 0);
                    String filePath = intent.getStringExtra("com.norverex.akurelatrisuaka.extra.TO_PATH");
                    if (filePath != null) {
                        // Only the last path segment of the target file is shown in the
                        // notification text.
                        filePath = getFileName(filePath);
                    } else {
                        filePath = "";
                    }
                    Notification notification = getNotificationBuilder()
                            .setContentText(filePath)
                            .setProgress((int)totalBytes, (int)currentBytes, false)
                            .build();
                    // Posting with the foreground notification's id replaces that notification in
                    // place.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            if ("com.norverex.akurelatrisuaka.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String url = intent.getStringExtra("com.norverex.akurelatrisuaka.extra.FROM_URI");
                if ((url == null) || (url.length() <= 0)) return;
                if (isCurrent || cache.isLoaded(url)) {
                    // A cancelled or failed job releases its foreground count only if it was
                    // current or still counted, which keeps activeDownloads balanced.
                    cache.setStatus(url, CacheItem.Status.CANCELLED);
                    if (isCurrent || isDownloading(url)) {
                        removeDownloading(url);
                        finishDownload();
                    }
                }
            }
            if ("com.norverex.akurelatrisuaka.FileDownloader.broadcast.ERROR".equals(action)) {
                String url = intent.getStringExtra("com.norverex.akurelatrisuaka.extra.FROM_URI");
                if ((url == null) || (url.length() <= 0)) return;
                if (isCurrent || cache.isLoaded(url)) {
                    cache.setStatus(url, CacheItem.Status.ERROR);
                    String message = intent.getStringExtra("com.norverex.akurelatrisuaka.extra.ERROR_MESSAGE");
                    if ((message != null) && (message.length() > 0)) {
                        // A non-empty error message is passed on. Otherwise the generic error
                        // without a file name is sent.
                        broadcastErrorMessage(url, message);
                    } else {
                        broadcastError();
                    }
                    if (isCurrent || isDownloading(url)) {
                        removeDownloading(url);
                        finishDownload();
                    }
                }
            }
        }
    }

    /**
     * Receives callbacks from {@link AudioCacheSaver}.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive (Context context, Intent intent) {
            String action = intent.getAction();
            // Each saver result is accepted only for the name being saved, and results for any
            // other name are dropped.
            if ("com.norverex.akurelatrisuaka.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.norverex.akurelatrisuaka.extra.FILENAME");
                if ((filename == null) || !filename.equals(savingFilename)) return;
                // lastSaveTime is updated only on success. A cancelled or failed save leaves the
                // cache marked as changed, so saveIfChanged tries again later.
                lastSaveTime = System.currentTimeMillis();
                broadcastSaved(filename);
                // Have we received a request to load a file while this file
                // was being saved?  Load that file now.
                savingFilename = "";
                if ((pendingFilename != null) && (pendingFilename.length() > 0)) {
                    loadCache(pendingFilename);
                    pendingFilename = "";
                }
                return;
            }
            if ("com.norverex.akurelatrisuaka.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.norverex.akurelatrisuaka.extra.FILENAME");
                if ((filename == null) || !filename.equals(savingFilename)) return;
                broadcastCancelled(filename);
                savingFilename = "";
                if ((pendingFilename != null) && (pendingFilename.length() > 0)) {
                    loadCache(pendingFilename);
                    pendingFilename = "";
                }
                return;
            }
            // Save failures are broadcast as a generic ERROR without the filename.
            if ("com.norverex.akurelatrisuaka.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.norverex.akurelatrisuaka.extra.FILENAME");
                if ((filename == null) || !filename.equals(savingFilename)) return;
                broadcastError();
                savingFilename = "";
                if ((pendingFilename != null) && (pendingFilename.length() > 0)) {
                    loadCache(pendingFilename);
                    pendingFilename = "";
                }
                return;
            }
        }
    }

    /**
     * Receives callbacks from {@link AudioCacheLoader}.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive (Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.norverex.akurelatrisuaka.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.norverex.akurelatrisuaka.extra.FILENAME");
                if ((filename == null) || (filename.length() <= 0)) return;
                // Merge-and-delete loads skip the loadingFilename check and do not clear it. A
                // failed merge returns without any broadcast.
                boolean mergeAndDelete = intent.getBooleanExtra("com.norverex.akurelatrisuaka.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    if (!mergeAndDelete(filename)) return;
                    // The merged cache has changed.
                    lastChangeTime = System.currentTimeMillis();
                    broadcastLoaded(filename);
                    return;
                }
                // A load for a name that is no longer current is dropped.
                if (!filename.equals(currentFilename)) return;
                // Makes the map registered under this name the current one. Any different outgoing
                // map is merged into it first.
                switchCache(filename, true);
                if (filename.equals(pendingFilename)) {
                    pendingFilename = "";
                }
                // The loaded map is marked as changed, so the next saveIfChanged writes it back.
                lastChangeTime = System.currentTimeMillis();
                broadcastLoaded(filename);
                loadingFilename = "";
                return;
            }
            if ("com.norverex.akurelatrisuaka.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.norverex.akurelatrisuaka.extra.FILENAME");
                // A cancellation is reported only for the name being loaded.
                if ((filename == null) || !filename.equals(loadingFilename)) return;
                broadcastCancelled(filename);
                loadingFilename = "";
                return;
            }
            if ("com.norverex.akurelatrisuaka.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.norverex.akurelatrisuaka.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.norverex.akurelatrisuaka.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    // For a merge-and-delete load, the missing file is only flagged in
                    // preferences. A null filename is ignored by markNotFound.
                    markNotFound(AudioCacheService.this, filename);
                    // Merge-and-delete loads are not reported.
                    return;
                }
                // An ordinary load of the name in progress that finds no file produces a generic
                // ERROR and frees loadingFilename.
                if ((filename == null) || !filename.equals(loadingFilename)) return;
                broadcastError();
                loadingFilename = "";
                return;
            }
            if ("com.norverex.akurelatrisuaka.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                boolean mergeAndDelete = intent.getBooleanExtra("com.norverex.akurelatrisuaka.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    // Merge-and-delete loads are not reported.
                    return;
                }
                String filename = intent.getStringExtra("com.norverex.akurelatrisuaka.extra.FILENAME");
                if ((filename == null) || !filename.equals(loadingFilename)) return;
                broadcastError();
                loadingFilename = "";
                return;
            }
        }
    }

    /**
     * Receives callbacks from {@link AudioCacheUpdater}.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        public AudioCacheUpdaterReceiver() {
            super();
        }
        @Override
        public void onReceive (Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.norverex.akurelatrisuaka.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.norverex.akurelatrisuaka.extra.KEY");
                if ((key == null) || (key.length() <= 0)) return;
                String path = intent.getStringExtra("com.norverex.akurelatrisuaka.extra.PATH");
                // Example: a job starts under "a.cache" and the user switches to "b.cache", whose
                // map lacks the URL. FileDownloaderReceiver then leaves the job counted, so this
                // branch releases its count. If b's map had the URL, that receiver already removed
                // it, and only the DOWNLOADED broadcast is sent here.
                if (intent.getBooleanExtra("com.norverex.akurelatrisuaka.extra.AUTOPLAY", false)) {
                    PendingIntent pi = intent.getParcelableExtra("com.norverex.akurelatrisuaka.extra.AUTOPLAY_INTENT");
                    if (pi != null) {
                        try {
                            pi.send();
                        } catch (PendingIntent.CanceledException e) {}
                    }
                }
                if (isDownloading(key)) {
                    removeDownloading(key);
                    broadcastDownloaded(key, path);
                    finishDownload();
                } else {
                    broadcastDownloaded(key, path);
                }
                return;
            }
            if ("com.norverex.akurelatrisuaka.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.norverex.akurelatrisuaka.extra.KEY");
                if ((key == null) || (key.length() <= 0)) return;
                // A cancelled or failed update only releases a job that is still counted. It sends
                // no broadcast.
                if (isDownloading(key)) {
                    removeDownloading(key);
                    finishDownload();
                }
            }
            if ("com.norverex.akurelatrisuaka.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.norverex.akurelatrisuaka.extra.KEY");
                if ((key == null) || (key.length() <= 0)) return;
                if (isDownloading(key)) {
                    removeDownloading(key);
                    finishDownload();
                }
            }
        }
    }

    public AudioCacheService() {
        super();
   }

    /**
     * Called when the activity using the service binds to it.
     */
    @Override
    public IBinder onBind(Intent intent) {
        // Returns a ServiceBinder holding this instance, so bound clients can call its public
        // methods directly.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the platform to call onRebind, rather than onBind, when clients bind
        // again.
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must come first, because the receiver registration below and every broadcast helper use
        // it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // The channel id matches the one getNotificationBuilder uses. It is created only on
        // Android O and later, at low importance, hidden on the lock screen and without a badge,
        // lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                        getString(R.string.audio_manager_notification_channel),
                        NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // Replaces the EMPTY_CACHE sentinel with a real map before statusListener is attached to
        // it.
        if ((cache == null) || (cache == AudioCacheMap.EMPTY_CACHE)) {
            cache = new AudioCacheMap(defaultCacheSize(), deleteListener);
        }
        cache.statusListener = statusListener;
        // Each receiver is registered only while its field is null, so registration happens once
        // per service instance.
        if (downloaderReceiver == null) {
            IntentFilter downloaderIntentFilter = new IntentFilter("com.norverex.akurelatrisuaka.FileDownloader.broadcast.DOWNLOADED");
            downloaderIntentFilter.addAction("com.norverex.akurelatrisuaka.FileDownloader.broadcast.DOWNLOADING");
            downloaderIntentFilter.addAction("com.norverex.akurelatrisuaka.FileDownloader.broadcast.PROGRESS");
            downloaderIntentFilter.addAction("com.norverex.akurelatrisuaka.FileDownloader.broadcast.CANCELLED");
            downloaderIntentFilter.addAction("com.norverex.akurelatrisuaka.FileDownloader.broadcast.ERROR");
            downloaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, downloaderIntentFilter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter saverIntentFilter = new IntentFilter("com.norverex.akurelatrisuaka.AudioCacheSaver.broadcast.SAVED");
            saverIntentFilter.addAction("com.norverex.akurelatrisuaka.AudioCacheSaver.broadcast.CANCELLED");
            saverIntentFilter.addAction("com.norverex.akurelatrisuaka.AudioCacheSaver.broadcast.ERROR");
            saverIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, saverIntentFilter);
                // Setting "" gives the equals checks in startSaver and the saver receiver a
                // non-null starting value.
                savingFilename = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter loaderIntentFilter = new IntentFilter("com.norverex.akurelatrisuaka.AudioCacheLoader.broadcast.LOADED");
            loaderIntentFilter.addAction("com.norverex.akurelatrisuaka.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderIntentFilter.addAction("com.norverex.akurelatrisuaka.AudioCacheLoader.broadcast.CANCELLED");
            loaderIntentFilter.addAction("com.norverex.akurelatrisuaka.AudioCacheLoader.broadcast.ERROR");
            loaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, loaderIntentFilter);
                loadingFilename = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter updaterIntentFilter = new IntentFilter("com.norverex.akurelatrisuaka.AudioCacheUpdater.broadcast.SAVED");
            updaterIntentFilter.addAction("com.norverex.akurelatrisuaka.AudioCacheUpdater.broadcast.CANCELLED");
            updaterIntentFilter.addAction("com.norverex.akurelatrisuaka.AudioCacheUpdater.broadcast.ERROR");
            updaterIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, updaterIntentFilter);
            }
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent intent){
        super.onTaskRemoved(intent);
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so no worker result reaches this service while its
        // cache is being torn down.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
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
        // Must run before cache is set to null, because startSaver returns early when the cache is
        // null.
        saveIfChanged();
        if (cache != null) {
            // The listeners are detached because the map stays in the static registry and may be
            // fetched again after this service is gone.
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        // START and SET_ITEM do nothing beyond keeping the service started.
        if (action.equals("com.norverex.akurelatrisuaka.AudioCache.action.START")) {
        } else if (action.equals("com.norverex.akurelatrisuaka.AudioCache.action.SAVE_CACHE")) {
            String audioCacheFilename =
                        intent.getStringExtra("com.norverex.akurelatrisuaka.extra.FILENAME");
            // An empty filename falls back to currentFilename. If both are empty, startSaver
            // ignores the request.
            if (((audioCacheFilename == null) || (audioCacheFilename.length() == 0)) && (currentFilename != null) && (currentFilename.length() > 0)) {
                    audioCacheFilename = currentFilename;
            }
            // With ONLY_IF_CHANGED set, the save runs only if a status change is newer than the
            // last successful save. Without it, the save always runs.
            if (!intent.getBooleanExtra("com.norverex.akurelatrisuaka.extra.ONLY_IF_CHANGED", false)
                        || isChangedSinceSave()) {
                saveCache(audioCacheFilename);
            }
        } else if (action.equals("com.norverex.akurelatrisuaka.AudioCache.action.LOAD_CACHE")) {
            String audioCacheFilename =
                        intent.getStringExtra("com.norverex.akurelatrisuaka.extra.FILENAME");
            if (((audioCacheFilename == null) || (audioCacheFilename.length() == 0)) && (currentFilename != null) && (currentFilename.length() > 0)) {
                    audioCacheFilename = currentFilename;
            }
            // Like the save branch, an empty filename falls back to currentFilename, and loadCache
            // ignores a null or empty name.
            loadCache(audioCacheFilename);
        } else if (action.equals("com.norverex.akurelatrisuaka.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.norverex.akurelatrisuaka.AudioCache.action.DOWNLOAD")) {
            String url = intent.getStringExtra("com.norverex.akurelatrisuaka.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.norverex.akurelatrisuaka.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.norverex.akurelatrisuaka.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.norverex.akurelatrisuaka.extra.AUTOPLAY_INTENT");
            // The extras map directly onto download's parameters, and a missing autoplay intent is
            // passed as null.
            download(url, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.norverex.akurelatrisuaka.AudioCache.action.DELETE")) {
            String url = intent.getStringExtra("com.norverex.akurelatrisuaka.extra.FROM_URI");
            deleteItem(url);
        }
        // START_NOT_STICKY means the platform does not recreate the service after killing it
        // unless a new start request arrives.
        return Service.START_NOT_STICKY;
    }
}
