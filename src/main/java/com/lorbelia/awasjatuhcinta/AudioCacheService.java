/*
 * Keeps an in-memory AudioCacheMap of audio items for one cache file at a time, and does its slow
 * work by starting FileDownloader, AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater with
 * intents, then reacting to their local broadcasts in four inner receivers that onCreate registers
 * and onDestroy unregisters. Clients drive it through the actions in onStartCommand or through the
 * CacheManager methods over a binder, and they hear back through AudioCache broadcasts and an
 * optional StatusListener. Maps are shared by cache filename in a static map, so getCache can find
 * a map from its filename alone. Each download request raises activeDownloads and shows one
 * foreground notification; results for pending keys lower the count, and at zero the service saves
 * changed data and leaves the foreground. savingFilename and loadingFilename block a second save
 * or load of the same file until that file's result broadcast arrives.
 */
package com.lorbelia.awasjatuhcinta;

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
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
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
 * An asynchronous service for managing and providing access to a cache of audio files.
 */
public class AudioCacheService extends Service
    implements CacheManager {

    // internal variables
    private static Map<String, AudioCacheMap> caches;
    /**
     * Name of the cache file whose map is currentCache, set by setCache. Downloader broadcasts
     * compare their AUDIO_CACHE_FILENAME extra with it to decide whether a result belongs here.
     * SAVE_CACHE and LOAD_CACHE fall back to it when no FILENAME extra is given.
     */
    String currentFilename = "";
    /**
     * Read by startLoad and by the saver receiver, and cleared to "" when a load for that name
     * starts or a save result arrives.
     */
    private String queuedFilename = ""; // loaded once the current save has finished
    /**
     * Set by startSave and reset to "" by every SAVED, CANCELLED or ERROR result from the saver
     * for this name. While it holds a name, startSave ignores further requests for that same name.
     */
    private String savingFilename; // may not be same as currentFilename
    /**
     * Set by startLoad and reset to "" by a normal LOADED result for the current file, or by
     * CANCELLED, FILE_NOT_FOUND and ERROR results for this name. While it holds a name, startLoad
     * ignores further requests for that same name.
     */
    private String loadingFilename; // may not be same as currentFilename
    /**
     * Starts at 0, so the first status change after creation already makes hasUnsavedChanges true.
     */
    private long lastSaveTime;
    private long saveStartTime; // becomes lastSaveTime when the save reports SAVED
    /**
     * Set by cacheItemListener on each item status change, and by the loader receiver after a load
     * or merge.
     */
    private long lastChangeTime;
    /**
     * Assigned in onCreate; every broadcast and receiver registration goes through it, so none of
     * them may run before onCreate.
     */
    LocalBroadcastManager localBroadcastManager;
    /**
     * Only one client listener is kept; setStatusListener replaces it, and null turns client
     * notification off.
     */
    private CacheManager.StatusListener statusListener;
    /**
     * Each receiver field is null while unregistered; onCreate creates and registers a receiver
     * only when its field is null, and onDestroy unregisters it and nulls the field.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Used to update the download notification in place with progress, under the id that
     * startForeground uses.
     */
    private NotificationManager notificationManager;
    /**
     * Built once and then reused, so setContentText and setProgress calls change the same builder;
     * every later notification inherits the last text and progress set on it.
     */
    private NotificationCompat.Builder notificationBuilder; // used with all Android versions
    /**
     * Count of download requests still waiting for a result. It is clamped back to 0 whenever it
     * drops to 0 or below.
     */
    private int activeDownloads; // used to stop the service when downloads are completed
    /**
     * Keys whose download is in flight. The set is created on first add and set back to null once
     * it is emptied, so isPendingDownload treats null as holding no keys.
     */
    private Set<String> pendingDownloads; // to check if a download matches a request

    // EVENT: cache item files are deleted
    private AudioCacheMap.DeleteCallback mapListener = new AudioCacheMap.DeleteCallback() {
        @Override
        public void onFileDeleted(String remoteRef, String filePath, boolean success) {
            if(success) {
                broadcastDeleted(remoteRef, filePath);
            }
            else {
                // The failed path is formatted into the unable_to_delete_file string and sent with
                // the key in FILE.
                broadcastErrorMessage(remoteRef, getString(R.string.unable_to_delete_file, filePath));
            }
        }
    };

    /**
     * Created when the instance is constructed, with no item listener yet; onCreate attaches
     * cacheItemListener to it.
     */
    AudioCacheMap currentCache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), mapListener);

    // EVENT: cache items change status
    private CacheManager.StatusListener cacheItemListener = new CacheManager.StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.Status status) { // status change from CACHE AUDIO MAP
            // broadcast the status change
            lastChangeTime = System.currentTimeMillis();
            // STATUS_CHANGE carries the enum constant's name, so receivers can turn it back with
            // CacheItem.Status.valueOf, as SET_ITEM does.
            final Intent intent = new Intent();
            intent.setAction("com.lorbelia.awasjatuhcinta.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.lorbelia.awasjatuhcinta.extra.STATUS", status.name());
            intent.putExtra("com.lorbelia.awasjatuhcinta.extra.FILE", key);
            localBroadcastManager.sendBroadcast(intent);
            // The client listener is called after the broadcast has been sent, with the same key
            // and status.
            if(null != statusListener) { // status change from APP
                // client nofification
                statusListener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * Passed as the first constructor argument of every AudioCacheMap created in this class.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    /**
     * Returns null for a null or empty filename, for a name that was never registered, and before
     * any putCache call has created the static map. The static map lives for the whole process, so
     * maps outlive a destroyed service.
     */
    @Nullable
    public static AudioCacheMap getCache(@Nullable String filename) {
        AudioCacheMap cache = null;
        if(null != filename && filename.length() > 0) {
            if (null != caches) {
                cache = caches.get(filename);
            }
        }
        return cache;
    }

    /**
     * The ConcurrentHashMap is created lazily on the first call with a usable filename. A null
     * cache removes the entry; for example, putCache("a", null) drops "a", while putCache("", m)
     * does nothing at all.
     */
    public static void putCache(@Nullable String filename, @Nullable AudioCacheMap cache) {
        if(null != filename && filename.length() > 0) {
            if (null == caches) {
                caches = new ConcurrentHashMap<>();
            }
            if (null != caches) {
                if (null != cache)
                    caches.put(filename, cache);
                else
                    caches.remove(filename);
            }
        }
    }

    /**
     * When no map is registered under filename, a fresh map is wired up, registered and loaded.
     * Otherwise the registered map takes over this service's listeners and becomes currentCache.
     * currentFilename is updated on both paths.
     */
    final void setCache(@Nullable String filename, boolean isLoading) {
        final AudioCacheMap existingCache = AudioCacheService.getCache(filename);
        if(null == existingCache) {
            currentCache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), mapListener);
            currentCache.cacheItemListener = cacheItemListener;
            AudioCacheService.putCache(filename, currentCache);
            // The loader answers with a broadcast later, and the loader receiver acts on LOADED
            // only when the filename matches currentFilename, which is assigned below before any
            // broadcast can arrive.
            startLoad(filename);
        }
        else {
            existingCache.deleteListener = mapListener;
            existingCache.cacheItemListener = cacheItemListener;
            // Merging is done only for a load result, and only when the two maps are different
            // objects, so a map is never merged with itself.
            if (isLoading && currentCache != null && existingCache != currentCache) {
                existingCache.merge(currentCache);
            }
            currentCache = existingCache;
        }
        currentFilename = filename;
    }

    /**
     * Called when the download count reaches zero and from onDestroy, so finished downloads get
     * written to disk without a separate request.
     */
    private void saveIfChanged() {
        if(hasUnsavedChanges()) {
            startSave(currentFilename, currentCache);
        }
    }

    /**
     * Saves even when nothing has changed; onStartCommand checks ONLY_IF_CHANGED before it calls
     * this method.
     */
    final void saveCache(@Nullable String filename) {
        startSave(filename, currentCache);
    }

    /**
     * The intent carries only the filename and not the map, so putCache first makes this map
     * reachable under that name through getCache. A null or empty filename, or a null map, starts
     * nothing.
     */
    private void startSave(@Nullable String filename, AudioCacheMap cache) {
        if(null != filename && filename.length() > 0) {
            // Example: with savingFilename "a", a second startSave("a", m) is ignored until the
            // saver reports for "a", while startSave("b", m) still starts and replaces
            // savingFilename with "b".
            if(null != cache && !filename.equals(savingFilename)) {
                final Intent saveIntent = new Intent(this, AudioCacheSaver.class);
                putCache(filename, cache);
                saveIntent.putExtra("com.lorbelia.awasjatuhcinta.extra.FILENAME", filename);
                savingFilename = filename;
                saveStartTime = System.currentTimeMillis();
                // Started as a foreground service. On Android O and later, a service started this
                // way has to call startForeground soon after it starts.
                ContextCompat.startForegroundService(this, saveIntent);
            }
        }
    }

    /**
     * Ignores null or empty names and a name already loading. The loader is started with plain
     * startService, unlike the saver.
     */
    final void startLoad(@Nullable String filename) {
        if(null != filename && filename.length() > 0) {
            if(!filename.equals(loadingFilename)) {
                final Intent loadIntent = new Intent(this, AudioCacheLoader.class);
                loadIntent.putExtra("com.lorbelia.awasjatuhcinta.extra.FILENAME", filename);
                loadingFilename = filename;
                startService(loadIntent);
                // A queued request for the same name is satisfied by this load, so it is cleared
                // here and is not started again after a save.
                if(filename.equals(queuedFilename)) {
                    queuedFilename = "";
                }
            }
        }
    }

    /**
     * Both values are wall-clock milliseconds. lastChangeTime moves on every item status change
     * and after each load. lastSaveTime moves only when the saver reports SAVED for the file being
     * saved, to the time that save started. While lastSaveTime is still 0, any change counts as
     * unsaved.
     */
    private boolean hasUnsavedChanges() {
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * Adding a key that is already present leaves the set unchanged; the count in activeDownloads
     * is changed only by the caller.
     */
    private void addPendingDownload(@NonNull final String key) {
        if(null == pendingDownloads) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    final boolean isPendingDownload(@Nullable final String key) {
        return (null != pendingDownloads && null != key && pendingDownloads.contains(key));
    }

    /**
     * Gets a single or reusable notification builder
     * @return Builder instance
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if(null == notificationBuilder) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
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

    private void showForegroundNotification(Notification notification) {
        // Each request that gets past the pending check adds one, and startDownload takes it away
        // again when it starts no downloader. DOWNLOADED, CANCELLED and ERROR events for a pending
        // key or the current cache file take one away, and so do the updater's results for
        // pending keys. The same notification id is used every time, so one notification covers
        // all downloads.
        ++activeDownloads;
        // The same id is used every time, so a repeated call replaces the single notification
        // instead of adding another one.
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Downloads without overwrite or autoplay; the result has the same meaning as the result of
     * startDownload.
     */
    public final boolean download(@Nullable String key) {
        return startDownload(key, false, false, null);
    }

    /**
     * Returns true when the key is already pending, when the cached file already exists, or when a
     * downloader was started. It returns false for a null or empty key, a null currentCache, or
     * unavailable storage. Exactly one count is added per call that gets past the pending check,
     * and it is taken back at the end whenever no download became pending.
     */
    public final boolean startDownload(@Nullable String key, boolean overwrite, boolean autoPlay, PendingIntent autoplayIntent) {
        boolean success = false;
        // Early-out check if the item being requested is already being downloaded
        if(isPendingDownload(key)) {
            // A repeated request for a key in flight returns before the count is raised, so one
            // download never holds two counts.
            return true;
        }
        // Show the foreground notification
        showForegroundNotification(getNotificationBuilder().setContentText("").build());
        // Do the actual download work
        if(null != currentCache && null != key && key.length() > 0) {
            // With overwrite set, the cache lookup is skipped and the file is fetched again even
            // if it already exists.
            if (!overwrite) {
                if (currentCache.isCached(key)) {
                    // check if the cached file exists
                    final String path = currentCache.getFilePath(key);
                    final File file = new File(path);
                    // An item marked cached whose file is missing from disk falls through to a new
                    // download.
                    if (file.exists()) {
                        // file exists, do not download
                        currentCache.setStatus(key, CacheItem.Status.READY);
                        // The client is told where the existing file is, and success stays true
                        // even though no downloader runs.
                        broadcastAlreadyInCache(key, path);
                        success = true;
                    }
                }
            }
            if(!success) {
                // When storage is unavailable nothing is queued and success stays false, so the
                // caller sees the request fail.
                if (StorageCheck.isAvailable()) {
                    currentCache.setStatus(key, CacheItem.Status.QUEUED);
                    // make sure directory exists
                    File dirPath = new File(currentCache.getDirectory());
                    // Creates any missing parent directories; when the directory already exists
                    // mkdirs changes nothing.
                    dirPath.mkdirs();
                    // The new file name is stored in the map before getFilePath is read below, so
                    // TO_PATH points at the name just created.
                    String fileName = currentCache.createFileName(key);
                    currentCache.setFileName(key, fileName);
                    // Launch a background FileDownload.
                    Intent fileIntent = new Intent(this, FileDownloader.class);
                    fileIntent.putExtra("com.lorbelia.awasjatuhcinta.extra.FROM_URI", key);
                    fileIntent.putExtra("com.lorbelia.awasjatuhcinta.extra.TO_PATH", currentCache.getFilePath(key));
                    fileIntent.putExtra("com.lorbelia.awasjatuhcinta.extra.ACCEPT_HEADER", "audio/*");
                    fileIntent.putExtra("com.lorbelia.awasjatuhcinta.extra.AUTOPLAY", autoPlay);
                    // Lets the downloader's broadcasts be matched to this cache file, or handed to
                    // the updater when the current file has changed meanwhile.
                    fileIntent.putExtra("com.lorbelia.awasjatuhcinta.extra.AUDIO_CACHE_FILENAME", currentFilename);
                    fileIntent.putExtra("com.lorbelia.awasjatuhcinta.extra.TIMESTAMP", System.currentTimeMillis());
                    if(null != autoplayIntent) {
                        fileIntent.putExtra("com.lorbelia.awasjatuhcinta.extra.AUTOPLAY_INTENT", autoplayIntent);
                    }
                    fileIntent.putExtra("com.lorbelia.awasjatuhcinta.extra.OVERWRITE", overwrite);
                    // Responses typed text/html are listed as unacceptable for an audio download.
                    ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
                    unacceptableMimeTypes.add("text/html");
                    fileIntent.putStringArrayListExtra(
                            "com.lorbelia.awasjatuhcinta.extra.UNACCEPTABLE_MIME_TYPES",
                            unacceptableMimeTypes);
                    startService(fileIntent);
                    success = true;
                    // The key is added after the downloader has started; its DOWNLOADING broadcast
                    // also adds the key, which changes nothing because the key is already present.
                    addPendingDownload(key);
                }
            }
        }
        // Example: a request for an already cached key raises the count from 0 to 1, starts no
        // download and leaves the key unpending, so the count drops back to 0 and
        // stopForeground(true) removes the notification. A new download leaves the count at 1
        // until its result arrives.
        if(!isPendingDownload(key)) {
            // No downloader was started, so no finish event will take this request's count away.
            activeDownloads--;
            if (activeDownloads <= 0) {
                activeDownloads = 0;
                stopForeground(true);
            }
        }
        return success;
    }

    /**
     * This method and the delegates below fall back to false, "", an empty item or no action once
     * currentCache is null, which onDestroy makes it.
     */
    public final boolean isTracked(@Nullable String key) {
        if (null !=currentCache) {
            return currentCache.isTracked(key);
        }
        else return false;
    }

    public final boolean isCached(@Nullable String key) {
        if (null != currentCache) {
            return currentCache.isCached(key);
        }
        else return false;
    }

    public final void setKeep(@Nullable String key, boolean keep) {
        if (null != currentCache) {
            currentCache.setKeep(key, keep);
        }
    }

    /**
     * Returns true as soon as a cached item's deletion has been handled or scheduled, before the
     * file is actually gone. The outcome arrives later as a DELETED or ERROR broadcast.
     * Unavailable storage or an uncached key returns false.
     */
    public final boolean removeCache(@Nullable final String remoteRef) { // signal the cache client to delete the file
        boolean success = false;
        if(null != currentCache && null != remoteRef && remoteRef.length() > 0) {
            if (StorageCheck.isAvailable() && currentCache.isCached(remoteRef)) {
                final String path = currentCache.getFilePath(remoteRef);
                if (null != path && path.length() > 0) {
                    final File file = new File(path);

                    // A cached item whose file is already missing is reset straight away, with no
                    // broadcast.
                    if (file.exists()) {

                        // The delete runs through FileDeleteTask and its listener, so the map and
                        // the broadcasts change only after the task reports back.
                        FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteListener() {
                            @Override
                            public void onDeleted(boolean deleted) {
                                if (deleted) { //successfully deleted
                                    // Keep is cleared and the status set to READY, so the item
                                    // stays tracked but no longer has to be kept.
                                    currentCache.setKeep(remoteRef, false);
                                    currentCache.setStatus(remoteRef, CacheItem.Status.READY);
                                    broadcastDeleted(remoteRef, path);
                                } else { //failed to delete
                                    broadcastErrorMessage(remoteRef, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        });
                        deleteTask.execute(path);
                    }
                    else {
                        currentCache.setKeep(remoteRef, false);
                        currentCache.setStatus(remoteRef, CacheItem.Status.READY);
                    }
                }
                // Reached even when the path is null or empty, in which case nothing is deleted
                // but true is still returned.
                success = true;
            }
        }
        return success;
    }

    public final String getCacheDirectory() {
        String dir = "";
        if (null != currentCache) {
            dir= currentCache.getDirectory();
        }
        return dir;
    }

    public final String getFilePath(@Nullable String key) {
        if (null != currentCache) {
            return currentCache.getFilePath(key);
        }
        else return "";
    }

    public final String getFileName(@Nullable String key) {
        if (null != currentCache) {
            return currentCache.getFileName(key);
        }
        else return "";
    }

    /**
     * CacheItem.empty() stands in for a missing map, so callers get an item object rather than
     * null.
     */
    public final CacheItem getCacheItem(@Nullable String key) {
        if (null != currentCache) {
            return currentCache.getItem(key);
        }
        else return CacheItem.empty();
    }

    public final void setProgress2(@Nullable String key, int progress2) {
        if (null != currentCache) {
            currentCache.setProgress2(key, progress2);
        }
    }

    public final void setStatus(@Nullable String key, CacheItem.Status status) {
        if (null != currentCache) {
            currentCache.setStatus(key, status);
        }
    }

    public final void setProgressAndStatus(@Nullable String key, int progress2, CacheItem.Status status) {
        if (null != currentCache) {
            currentCache.setProgressAndStatus(key, progress2, status);
        }
    }

    /**
     * Replaces any earlier listener; cacheItemListener forwards every map status change to it.
     */
    @Override
    public final void setStatusListener(@Nullable CacheManager.StatusListener listener) {
        statusListener = listener;
    }

    // broadcast cache action
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.lorbelia.awasjatuhcinta.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lorbelia.awasjatuhcinta.extra.FROM_URI", fromUri);
        intent.putExtra("com.lorbelia.awasjatuhcinta.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.lorbelia.awasjatuhcinta.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lorbelia.awasjatuhcinta.extra.FROM_URI", fromUri);
        intent.putExtra("com.lorbelia.awasjatuhcinta.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(@Nullable String filename) {
        final Intent intent = new Intent();
        intent.setAction("com.lorbelia.awasjatuhcinta.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lorbelia.awasjatuhcinta.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(@Nullable String filename) {
        final Intent intent = new Intent();
        intent.setAction("com.lorbelia.awasjatuhcinta.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lorbelia.awasjatuhcinta.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(@Nullable String fromUri, @Nullable String toPath) {
        final Intent intent = new Intent();
        intent.setAction("com.lorbelia.awasjatuhcinta.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lorbelia.awasjatuhcinta.extra.FROM_URI", fromUri);
        intent.putExtra("com.lorbelia.awasjatuhcinta.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends ERROR with an empty FILE and no ERROR_MESSAGE, so receivers cannot tell which item or
     * file failed.
     */
    final void broadcastError() {
        final Intent intent = new Intent();
        intent.setAction("com.lorbelia.awasjatuhcinta.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lorbelia.awasjatuhcinta.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(@Nullable String file, String msg) {
        final Intent intent = new Intent();
        intent.setAction("com.lorbelia.awasjatuhcinta.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lorbelia.awasjatuhcinta.extra.ERROR_MESSAGE", msg);
        intent.putExtra("com.lorbelia.awasjatuhcinta.extra.FILE", file);
        localBroadcastManager.sendBroadcast(intent);
    }

    // helpers
    // mark a file as not found
    private static void markNotFound(@NonNull final Context context, @Nullable final String filename) {
        if(null != filename && filename.length() > 0) {
            final SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if(null != prefs) {
                final SharedPreferences.Editor edit = prefs.edit();
                if (null != edit) {
                    edit.putBoolean("notfound_" + filename, true);
                    edit.apply();
                }
            }
        }
    }

    // EVENT: MESSAGE from FileDownloader
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive (Context context, Intent intent) {
            final String action = intent.getAction();
            final String audioCacheFilename = intent.getStringExtra("com.lorbelia.awasjatuhcinta.extra.AUDIO_CACHE_FILENAME");
            // Compared with the AUDIO_CACHE_FILENAME extra that startDownload sent to the
            // downloader, so downloads begun under an earlier cache file are not counted as
            // current.
            final boolean isCurrentFile = (null != audioCacheFilename && audioCacheFilename.equals(currentFilename));

            if("com.lorbelia.awasjatuhcinta.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String key = intent.getStringExtra("com.lorbelia.awasjatuhcinta.extra.FROM_URI");
                if(null != key && key.length() > 0 && (isCurrentFile || currentCache.isTracked(key))) {
                    final String tempFileName = intent.getStringExtra("com.lorbelia.awasjatuhcinta.extra.TO_PATH");
                    currentCache.setStatus(key, CacheItem.Status.DOWNLOADING);
                    // Marks the key pending without raising the count, so the DOWNLOADED,
                    // CANCELLED or ERROR result that follows can match it.
                    addPendingDownload(key);

                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.lorbelia.awasjatuhcinta.AudioCache.broadcast.DOWNLOADING");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.lorbelia.awasjatuhcinta.extra.FROM_URI", key);
                    broadcastIntent.putExtra("com.lorbelia.awasjatuhcinta.extra.TO_PATH", tempFileName);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                }
            }
            if("com.lorbelia.awasjatuhcinta.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String key = intent.getStringExtra("com.lorbelia.awasjatuhcinta.extra.FROM_URI");
                if(null != key && key.length() > 0 && (isCurrentFile || currentCache.isTracked(key))) {
                    final String filePath = intent.getStringExtra("com.lorbelia.awasjatuhcinta.extra.TO_PATH");
                    final boolean autoplay = intent.getBooleanExtra("com.lorbelia.awasjatuhcinta.extra.AUTOPLAY", false);
                    // The downloaded item is marked to keep before its status changes, so
                    // listeners told of DOWNLOADED already see keep set.
                    currentCache.setKeep(key, true);
                    currentCache.setStatus(key, CacheItem.Status.DOWNLOADED);
                    // The PendingIntent supplied with the request is sent once the file is on
                    // disk; a cancelled PendingIntent is skipped without error.
                    if (autoplay) {
                        PendingIntent pending = intent.getParcelableExtra("com.lorbelia.awasjatuhcinta.extra.AUTOPLAY_INTENT");
                        if (null != pending) {
                            try {
                                pending.send();
                            } catch (PendingIntent.CanceledException exc) { /* no-op */ }
                        }
                    }
                    // Checked before the key is removed below, because removal would make this
                    // test false.
                    final boolean matchesPending = isPendingDownload(key);
                    final boolean updateNotification = matchesPending || isCurrentFile; // affect the count
                    if(null != pendingDownloads) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    broadcastDownloaded(key, filePath);
                    // Example: with downloads A and B pending the count is 2; A's result lowers it
                    // to 1, and B's result lowers it to 0, which saves changed data and removes
                    // the notification.
                    if (updateNotification) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            // Saving happens before leaving the foreground, while the DOWNLOADED
                            // status and keep flag are already in the map.
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                // a download for another cache file: let the updater record it there
                if (!isCurrentFile) {
                    final String path = intent.getStringExtra("com.lorbelia.awasjatuhcinta.extra.TO_PATH");

                    // The updater is started only when the cache filename, key and path are all
                    // non-empty. This check runs even for keys the current map does not track.
                    if (!(null == audioCacheFilename || audioCacheFilename.isEmpty()
                            || null == key || key.isEmpty()
                            || null == path || path.isEmpty())
                            ) {
                        // All extras of the downloader broadcast are copied, including AUTOPLAY
                        // and AUTOPLAY_INTENT, which the updater receiver later reads from the
                        // updater's SAVED broadcast.
                        Intent saveIntent = new Intent(
                                "com.lorbelia.awasjatuhcinta.AudioCacheUpdater.action.SET_DOWNLOADED",
                                null, getApplicationContext(), AudioCacheUpdater.class);
                        if(null != intent) {
                            saveIntent.putExtras(intent.getExtras());
                        }
                        saveIntent.putExtra("com.lorbelia.awasjatuhcinta.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
                        saveIntent.putExtra("com.lorbelia.awasjatuhcinta.extra.KEY", key);
                        saveIntent.putExtra("com.lorbelia.awasjatuhcinta.extra.PATH", path);
                        ContextCompat.startForegroundService(AudioCacheService.this, saveIntent);
                    }
                }
            } else
            if("com.lorbelia.awasjatuhcinta.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String fromUri = intent.getStringExtra("com.lorbelia.awasjatuhcinta.extra.FROM_URI");
                if(null != fromUri && fromUri.length() > 0 && (isCurrentFile || currentCache.isTracked(fromUri))) {
                    final long progress = intent.getLongExtra("com.lorbelia.awasjatuhcinta.extra.PROGRESS_BYTES", 0L);
                    final long total = intent.getLongExtra("com.lorbelia.awasjatuhcinta.extra.TOTAL_BYTES", 0L);

                    final String filePath = intent.getStringExtra("com.lorbelia.awasjatuhcinta.extra.TO_PATH");
                    // crop to just the filename
                    String fileName = "";
                    if (null != filePath) {
                        // Example: "/data/files/a.mp3" gives "a.mp3"; "C:\music\b.mp3" has no '/',
                        // so the backslash position is used and gives "b.mp3"; "c.mp3" has neither
                        // separator and is kept whole. When both separators occur, the last '/'
                        // wins.
                        int posUnix = filePath.lastIndexOf('/');
                        int posWin = filePath.lastIndexOf('\\');
                        int position = posUnix;
                        if (position < 0) {
                            position = posWin;
                        }
                        if (position >= 0) {
                            fileName = filePath.substring(position + 1);
                        } else {
                            fileName = filePath;
                        }
                    }

                    // The long byte counts are cast to int for setProgress, and the shared builder
                    // keeps this text and progress for later builds.
                    Notification notification = getNotificationBuilder()
                            .setContentText(fileName)
                            .setProgress((int)total, (int)progress, false)
                            .build();
                    // Posting under the foreground id updates the existing notification rather
                    // than adding a second one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            else
            if("com.lorbelia.awasjatuhcinta.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.lorbelia.awasjatuhcinta.extra.FROM_URI");
                if(null != fromUri && fromUri.length() > 0 && (isCurrentFile || currentCache.isTracked(fromUri))) {
                    // The status is set even when the count is left alone, so listeners hear about
                    // every accepted cancellation.
                    currentCache.setStatus(fromUri, CacheItem.Status.CANCELLED);
                    // Pending removal and the count change happen together here, unlike
                    // DOWNLOADED, which always removes the key.
                    boolean updateNotification = (isCurrentFile || isPendingDownload(fromUri)); // affect the count
                    if (updateNotification) {
                        if(null != pendingDownloads) {
                            pendingDownloads.remove(fromUri);
                            if(pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else
            if("com.lorbelia.awasjatuhcinta.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("com.lorbelia.awasjatuhcinta.extra.FROM_URI");
                if(null != fromUri && fromUri.length() > 0 && (isCurrentFile || currentCache.isTracked(fromUri))) {
                    currentCache.setStatus(fromUri, CacheItem.Status.ERROR);
                    String errorMessage = intent.getStringExtra("com.lorbelia.awasjatuhcinta.extra.ERROR_MESSAGE");
                    // The downloader's message, if given, is sent in the ERROR_MESSAGE extra of the
                    // ERROR broadcast, with the key in FILE. Otherwise broadcastError sends an empty
                    // FILE.
                    if(null != errorMessage && errorMessage.length() > 0) {
                        broadcastErrorMessage(fromUri, errorMessage);
                    }
                    else {
                        broadcastError();
                    }
                    // Handled like CANCELLED: only results for the current file or a pending key
                    // lower the count.
                    boolean updateNotification = (isCurrentFile || isPendingDownload(fromUri)); // affect the count
                    if(updateNotification) {
                        if(null != pendingDownloads) {
                            pendingDownloads.remove(fromUri);
                            if(pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }


    /**
     * Handles results of the SET_DOWNLOADED requests that the downloader receiver sends for other
     * cache files. It never touches currentCache and changes the count only for keys still pending
     * here.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive (Context context, Intent intent) {
            final String action = intent.getAction();

            if("com.lorbelia.awasjatuhcinta.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.lorbelia.awasjatuhcinta.extra.KEY");
                if (null != key && key.length() > 0) {
                    String tempFileName = intent.getStringExtra("com.lorbelia.awasjatuhcinta.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.lorbelia.awasjatuhcinta.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent pending = intent.getParcelableExtra("com.lorbelia.awasjatuhcinta.extra.AUTOPLAY_INTENT");
                        if (null != pending) {
                            try {
                                pending.send();
                            } catch (PendingIntent.CanceledException exc) { /* no-op */ }
                        }
                    }
                    final boolean matchesPending = isPendingDownload(key);
                    // isPendingDownload returned true, so pendingDownloads is non-null here.
                    if(matchesPending) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                        broadcastDownloaded(key, tempFileName);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        // A key that is not pending is still announced as downloaded, without
                        // changing the count.
                        broadcastDownloaded(key, tempFileName);
                    }
                }
            } else
            if("com.lorbelia.awasjatuhcinta.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.lorbelia.awasjatuhcinta.extra.KEY");
                if (null != key && key.length() > 0) {
                    final boolean matchesPending = isPendingDownload(key);
                    if(matchesPending) {
                        if(null != pendingDownloads) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else
            if("com.lorbelia.awasjatuhcinta.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.lorbelia.awasjatuhcinta.extra.KEY");
                if (null != key && key.length() > 0) {
                    final boolean matchesPending = isPendingDownload(key);
                    if(matchesPending) {
                        if(null != pendingDownloads) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    // EVENT: MESSAGE from Saver
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive (Context context, Intent intent) {
            final String action = intent.getAction();
            if("com.lorbelia.awasjatuhcinta.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String filename = intent.getStringExtra("com.lorbelia.awasjatuhcinta.extra.FILENAME");
                // Example: a save starts at 1000 and an item changes at 1500; SAVED then sets
                // lastSaveTime to 1000, which is less than 1500, so hasUnsavedChanges stays true.
                if(null != filename && filename.equals(savingFilename)) {
                    // Taken when the save started, so changes made while it ran stay unsaved, and
                    // compared with lastChangeTime in hasUnsavedChanges.
                    lastSaveTime = saveStartTime;
                    // broadcast the event
                    final Intent savedIntent = new Intent();
                    savedIntent.setAction("com.lorbelia.awasjatuhcinta.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.lorbelia.awasjatuhcinta.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(savedIntent);
                    savingFilename = "";
                    if(null != queuedFilename && queuedFilename.length() > 0) {
                        startLoad(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
            else
            if("com.lorbelia.awasjatuhcinta.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.lorbelia.awasjatuhcinta.extra.FILENAME");
                if(null != filename && filename.equals(savingFilename)) {
                    // lastSaveTime is left alone, so whatever was unsaved before the cancelled
                    // save stays unsaved.
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if(null != queuedFilename && queuedFilename.length() > 0) {
                        startLoad(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
            else
            if("com.lorbelia.awasjatuhcinta.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.lorbelia.awasjatuhcinta.extra.FILENAME");
                if(null != filename && filename.equals(savingFilename)) {
                    // Sent without the filename, because broadcastError always leaves FILE empty.
                    broadcastError();
                    savingFilename = "";
                    if(null != queuedFilename && queuedFilename.length() > 0) {
                        startLoad(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    // EVENT: MESSAGE from Loader
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive (Context context, Intent intent) {
            final String action = intent.getAction();
            if("com.lorbelia.awasjatuhcinta.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra("com.lorbelia.awasjatuhcinta.extra.FILENAME");
                final boolean mergeAndDelete = intent.getBooleanExtra(
                        "com.lorbelia.awasjatuhcinta.extra.MERGE_AND_DELETE", false);
                // The merged map is the one registered under the loaded filename; it takes over
                // the listeners and becomes currentCache under currentFilename. The source file is
                // then deleted, flagged not found and dropped from caches. With no registered map,
                // nothing changes and LOADED is not sent.
                if (mergeAndDelete) {
                    boolean success = false; // used to broadcast only after completely finished
                    if(null != filename && filename.length() > 0) {
                        // A merge request naming the current file is ignored.
                        if (!filename.equals(currentFilename)) {
                            AudioCacheMap otherCache = getCache(filename);
                            if (null != otherCache) {
                                if (otherCache != currentCache && currentCache != null) {
                                    otherCache.deleteListener = mapListener;
                                    otherCache.cacheItemListener = cacheItemListener;
                                    otherCache.merge(currentCache);
                                } else {
                                    otherCache.deleteListener = mapListener;
                                    otherCache.cacheItemListener = cacheItemListener;
                                }
                                // commit the currentCache
                                currentCache = otherCache;
                                // For a moment the same map is registered under both names; the
                                // removal below leaves only currentFilename.
                                putCache(currentFilename, currentCache);

                                // since we're successful in merging, let's delete the file and forget it!
                                final File doomedFile = getFileStreamPath(filename);
                                final String doomedFilePath = doomedFile.getAbsolutePath();
                                if (doomedFile.exists()) {

                                    FileDeleteTask deleteTask = new FileDeleteTask(
                                            new FileDeleteTask.DeleteListener() {
                                            @Override
                                            public void onDeleted(boolean deleted) {
                                                // no-op
                                            }
                                    });
                                    // The outcome of the delete is ignored; the caches entry and
                                    // the not-found flag are updated whether or not the file goes
                                    // away.
                                    deleteTask.execute(doomedFilePath);
                                }
                                // mark the file as notfound
                                markNotFound(AudioCacheService.this, filename);
                                // remove the file from the list of caches
                                if(null != filename && filename.length() > 0) {
                                    if (null != caches) {
                                        caches.remove(filename);
                                    }
                                }
                                success = true; // the cache was successfully loaded and merged
                            }
                        }
                    }
                    if(success)
                    {
                        // Stamping the change time makes the merged result count as unsaved, so
                        // the next saveIfChanged writes it.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                    }
                }
                else
                if(null != filename && filename.length() > 0 && filename.equals(currentFilename)) {
                    // When no map is registered under filename, setCache registers a fresh one and
                    // calls startLoad, which does nothing while loadingFilename still holds this
                    // name, as it does after this service started the load; loadingFilename is
                    // cleared only at the end of this block.
                    setCache(filename, true); // this will load from the Loader if existing cache is null
                    if(filename.equals(queuedFilename)) {
                        queuedFilename = "";
                    }
                    // A freshly loaded map is treated as changed, so the next saveIfChanged writes
                    // it back.
                    lastChangeTime = System.currentTimeMillis();
                    broadcastLoaded(filename);
                    loadingFilename = "";
                }
            }
            else
            if("com.lorbelia.awasjatuhcinta.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.lorbelia.awasjatuhcinta.extra.FILENAME");
                // Only the load in progress can be cancelled; results for other names are ignored.
                if(null != filename && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            }
            else
            if("com.lorbelia.awasjatuhcinta.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String filename = intent.getStringExtra("com.lorbelia.awasjatuhcinta.extra.FILENAME");
                final boolean mergeAndDelete = intent.getBooleanExtra(
                        "com.lorbelia.awasjatuhcinta.extra.MERGE_AND_DELETE", false);
                // A missing merge source only gets its not-found flag; nothing is broadcast and
                // loadingFilename is not touched.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                }
                else
                if(null != filename && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
            else if("com.lorbelia.awasjatuhcinta.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.lorbelia.awasjatuhcinta.extra.FILENAME");
                final boolean mergeAndDelete = intent.getBooleanExtra(
                        "com.lorbelia.awasjatuhcinta.extra.MERGE_AND_DELETE", false);
                // Errors while loading a merge source are ignored, so currentCache stays as it
                // was.
                if (mergeAndDelete) {
                    // no-op
                }
                else
                if(null != filename && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * localBroadcastManager is set first because the receivers register with it and every
     * broadcast goes through it.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager)getSystemService(
                Context.NOTIFICATION_SERVICE);

        // Notification channels exist only on Android O and later. The "audio_cache" id matches
        // the builder, and low importance, no badge, no lights, no vibration and secret
        // lock-screen visibility keep the download notice quiet.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // A map left as AudioCacheMap.EMPTY is replaced with a fresh one, so the delegates never
        // write into that shared map.
        if(null == currentCache || currentCache == AudioCacheMap.EMPTY) {
            currentCache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), mapListener);
        }
        // Status changes in the map become STATUS_CHANGE broadcasts from here on.
        currentCache.cacheItemListener = cacheItemListener;

        if(null == downloaderReceiver) {
            IntentFilter intentFilter = new IntentFilter("com.lorbelia.awasjatuhcinta.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.lorbelia.awasjatuhcinta.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.lorbelia.awasjatuhcinta.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.lorbelia.awasjatuhcinta.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.lorbelia.awasjatuhcinta.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if(null != downloaderReceiver) {
                localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }

        if(null == saverReceiver) {
            IntentFilter intentFilter = new IntentFilter("com.lorbelia.awasjatuhcinta.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.lorbelia.awasjatuhcinta.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.lorbelia.awasjatuhcinta.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if(null != saverReceiver) {
                localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
                // A new saver receiver starts with no save in progress, so startSave is not
                // blocked by a name from before.
                savingFilename = "";
            }
        }

        if(null == loaderReceiver) {
            IntentFilter intentFilter = new IntentFilter("com.lorbelia.awasjatuhcinta.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.lorbelia.awasjatuhcinta.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.lorbelia.awasjatuhcinta.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.lorbelia.awasjatuhcinta.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if(null != loaderReceiver) {
                localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
                // A new loader receiver likewise starts with no load in progress.
                loadingFilename = "";
            }
        }

        if(null == updaterReceiver) {
            IntentFilter intentFilter = new IntentFilter("com.lorbelia.awasjatuhcinta.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.lorbelia.awasjatuhcinta.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.lorbelia.awasjatuhcinta.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if(null != updaterReceiver) {
                localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    /**
     * Expects a non-null intent with an action. START only brings the service up; each other known
     * action does its work right away, and unknown actions are ignored.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();
        if(!action.equals("com.lorbelia.awasjatuhcinta.AudioCache.action.START")) {
            if(action.equals("com.lorbelia.awasjatuhcinta.AudioCache.action.SAVE_CACHE")) {
                String filename = intent.getStringExtra("com.lorbelia.awasjatuhcinta.extra.FILENAME");
                // A missing or empty FILENAME falls back to currentFilename; when both are empty,
                // startSave starts nothing.
                if ((null == filename || filename.length() == 0)
                        && null != this.currentFilename && this.currentFilename.length() > 0) {
                    filename = this.currentFilename;
                }
                // With ONLY_IF_CHANGED set, the save happens only when lastChangeTime is later
                // than lastSaveTime; without it, the save always goes ahead.
                if(!intent.getBooleanExtra("com.lorbelia.awasjatuhcinta.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges()) {
                    saveCache(filename);
                }
            }
            else
            if(action.equals("com.lorbelia.awasjatuhcinta.AudioCache.action.LOAD_CACHE")) {
                String filename = intent.getStringExtra("com.lorbelia.awasjatuhcinta.extra.FILENAME");
                if ((null == filename || filename.length() == 0)
                        && null != this.currentFilename && this.currentFilename.length() > 0) {
                    filename = this.currentFilename;
                }
                startLoad(filename);
            }
            else
            if(action.equals("com.lorbelia.awasjatuhcinta.AudioCache.action.SET_ITEM")) {
                String key = intent.getStringExtra("com.lorbelia.awasjatuhcinta.extra.FROM_URI");
                String status = intent.getStringExtra("com.lorbelia.awasjatuhcinta.extra.STATUS");
                if(null != status) {
                    // STATUS must be the exact name of a CacheItem.Status constant, as
                    // STATUS_CHANGE sends it; Enum.valueOf throws IllegalArgumentException for any
                    // other string.
                    setStatus(key, CacheItem.Status.valueOf(status));
                }
            }
            else
            if(action.equals("com.lorbelia.awasjatuhcinta.AudioCache.action.DOWNLOAD")) {
                    String key = intent.getStringExtra("com.lorbelia.awasjatuhcinta.extra.FROM_URI");
                    boolean overwrite = intent.getBooleanExtra("com.lorbelia.awasjatuhcinta.extra.OVERWRITE", false);
                    boolean autoPlay = intent.getBooleanExtra("com.lorbelia.awasjatuhcinta.extra.AUTOPLAY", false);
                    PendingIntent successIntent = intent.getParcelableExtra("com.lorbelia.awasjatuhcinta.extra.AUTOPLAY_INTENT");
                    // The same path as download(), with overwrite, autoplay and the PendingIntent
                    // taken from the extras.
                    startDownload(key, overwrite, autoPlay, successIntent);
            }
            else
            if(action.equals("com.lorbelia.awasjatuhcinta.AudioCache.action.DELETE")) {
                String key = intent.getStringExtra("com.lorbelia.awasjatuhcinta.extra.FROM_URI");
                // The boolean result is dropped; the outcome reaches clients through the DELETED
                // and ERROR broadcasts.
                removeCache(key);
            }
        }
        // START_NOT_STICKY means the system does not restart the service by itself after killing
        // it.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder wrapping this instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks Android to call onRebind when clients bind again later.
        return true;
    }

    /**
     * Receivers are unregistered first so no late helper results run against the service being
     * torn down. The listeners are then removed from currentCache, which may still sit in the
     * static caches map and outlive this service.
     */
    @Override
    public void onDestroy() {
        if(null != downloaderReceiver) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if(null != saverReceiver) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if(null != loaderReceiver) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if(null != updaterReceiver) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // This must come before currentCache is set to null, because startSave reads it.
        // savingFilename was cleared just above, so the name guard cannot block this save.
        saveIfChanged();
        if(null != currentCache) {
            currentCache.cacheItemListener = null;
            currentCache.deleteListener = null;
        }
        currentCache = null;
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

}
