/*
 * Keeps an in-memory audio cache map for one named cache file, and starts separate services to
 * download files and to load, save and update cache files, turning their local broadcasts back
 * into map changes and outgoing AudioCache broadcasts. Work arrives through onStartCommand actions
 * or through the AudioCacheManager methods reached via the binder. A download raises a shared
 * foreground notification counted in foregroundCount, and finished, cancelled or failed downloads
 * release it again. Status changes stamp lastChangeTime, a confirmed save copies its start time
 * into lastSavedTime, and the gap decides whether saveIfChanged writes the map when the foreground
 * ends or the service is destroyed. Maps for other file names sit in a static registry, so
 * switching back or merging can reuse them without a reload.
 */
package com.prinemex.bdube;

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
 * Clients that bind get this instance through ServiceBinder and call the interface methods
 * directly. The four receivers are registered with LocalBroadcastManager, which delivers on the
 * main thread, so their handlers run one at a time.
 */
public class AudioCacheService extends Service implements AudioCacheManager {

    /**
     * Set first in onCreate. Every result this service listens for and every notice it sends goes
     * through it, so all of them stay inside the app process.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Each receiver field is null until onCreate registers it and becomes null again after
     * onDestroy unregisters it. The null checks register each receiver once per instance.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Called after the STATUS_CHANGE broadcast whenever it is non-null.
     */
    private StatusListener listener;

    /**
     * hasUnsavedChanges compares the two times below. For example, a change at 1000 ms and a
     * confirmed save started at 1200 ms mean nothing is pending. A later change at 1300 ms makes it
     * pending again.
     */
    private long lastChangeTime;
    private long lastSavedTime;
    /**
     * Stamped by saveCache when a saver is started. A matching SAVED result copies it into
     * lastSavedTime.
     */
    private long saveStartTime;

    /**
     * Counts outstanding showForegroundNotification calls. Example: two started downloads give 2,
     * the first to finish drops it to 1 and the notification stays, and the second brings it to 0
     * and stops the foreground.
     */
    private int foregroundCount;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * URLs with a download started or reported as downloading. It is null rather than empty when
     * there are none, so every reader checks for null first.
     */
    private Set<String> pendingUrls;
    /**
     * Static and lazily created, so it is shared by every instance of the service. saveCache
     * registers a map here under its file name just before starting AudioCacheSaver with only that
     * name in the intent.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Name of the file a load is in flight for, or empty. loadFile refuses a second request for
     * this name, and loader CANCELLED, FILE_NOT_FOUND and ERROR results for other names are
     * ignored.
     */
    private String loadingFile;
    /**
     * Name of the file a save is in flight for, or empty. saveCache drops a new request for the
     * same name, and each saver result for this name clears it.
     */
    private String savingFile;
    /**
     * Name the active map belongs to. It is empty until the first changeCacheFile call and is the
     * default for SAVE_CACHE and LOAD_CACHE requests that carry no name.
     */
    private String currentFilename = "";
    /**
     * A file name whose load waits for the running save. Each saver result for savingFile loads it
     * and then clears it.
     */
    private String queuedFilename = "";

    /**
     * Turns the map's own delete results into DELETED or ERROR broadcasts. switchCache and
     * mergeCache reattach it to every map that becomes active.
     */
    private AudioCacheMap.CacheDeleteCallback deleteCallback = new AudioCacheMap.CacheDeleteCallback() {
        @Override
        public void onDelete(String key, String path, boolean success) {
            if (success) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorFor(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Field initializers run in text order, so deleteCallback above is already set when this line
     * runs; placed above it, the map would get null. onCreate rebuilds the map only when it is
     * null or AudioCacheMap.EMPTY, and onDestroy sets it to null.
     */
    private AudioCacheMap cache = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);

    /**
     * Capacity passed to every AudioCacheMap this service creates.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    /**
     * Installed on whichever map is active. Every status change stamps lastChangeTime, which is
     * what makes hasUnsavedChanges true. It then broadcasts STATUS_CHANGE with the enum name in
     * STATUS and the key in FILE.
     */
    private StatusListener statusListener = new StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.Status newStatus) {
            lastChangeTime = System.currentTimeMillis();

            // Broadcast the status change
            Intent intent = new Intent();
            intent.setAction("com.prinemex.bdube.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.prinemex.bdube.extra.STATUS", newStatus.name());
            intent.putExtra("com.prinemex.bdube.extra.FILE", key);
            broadcastManager.sendBroadcast(intent);

            // Call the listener as well
            if (listener != null) {
                listener.onStatusChanged(key, newStatus);
            }
        }
    };

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind, instead of onBind, when clients bind
        // again after all of them have unbound.
        return true;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder holding this service, through which clients reach the
        // AudioCacheManager methods.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must come first: the status listener and every receiver registration below use
        // broadcastManager.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Get the notification manager
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        // For newer versions of Android, ensure that a notification channel exists
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel id "audio_cache" must match the one given to NotificationCompat.Builder
            // in getNotificationBuilder. On API 26 and later a notification posted to a channel
            // that does not exist is not shown.
            NotificationChannel chan = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            // Low importance, hidden on the lock screen, and no badge, lights or vibration, so the
            // frequent progress updates stay quiet.
            chan.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            chan.setShowBadge(false);
            chan.enableLights(false);
            chan.enableVibration(false);

            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            notificationManager.createNotificationChannel(chan);
        }

        // A null or shared EMPTY map is replaced with a private one, because the next line
        // attaches this service's listener to it.
        if (null == cache || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
        }
        // From here on, status changes of the active map update lastChangeTime and produce
        // STATUS_CHANGE broadcasts.
        cache.statusListener = statusListener;

        // Register a receiver for the download events
        if (downloaderReceiver == null) {
            // Listens for all five FileDownloader results. FileDownloaderReceiver tells them apart
            // by action.
            IntentFilter downloadFilter = new IntentFilter("com.prinemex.bdube.FileDownloader.broadcast.DOWNLOADED");
            downloadFilter.addAction("com.prinemex.bdube.FileDownloader.broadcast.DOWNLOADING");
            downloadFilter.addAction("com.prinemex.bdube.FileDownloader.broadcast.PROGRESS");
            downloadFilter.addAction("com.prinemex.bdube.FileDownloader.broadcast.CANCELLED");
            downloadFilter.addAction("com.prinemex.bdube.FileDownloader.broadcast.ERROR");
            downloadFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            broadcastManager.registerReceiver(downloaderReceiver, downloadFilter);
        }

        // Register a receiver to handle a finished saving of the cache file
        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.prinemex.bdube.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.prinemex.bdube.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.prinemex.bdube.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            broadcastManager.registerReceiver(saverReceiver, saverFilter);
            // Starts with no save in flight, so the first saveCache for any name is not skipped.
            savingFile = "";
        }

        // Register a receiver to handle a completed cache load
        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.prinemex.bdube.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.prinemex.bdube.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.prinemex.bdube.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.prinemex.bdube.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
            // Starts with no load in flight, so the first loadFile for any name goes ahead.
            loadingFile = "";
        }

        // Results from AudioCacheUpdater, which storeDownloadedFile starts for downloads that
        // belong to a cache file other than the active one.
        if (updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("com.prinemex.bdube.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.prinemex.bdube.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.prinemex.bdube.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
        }
    }

    @Override
    public void onDestroy() {
        // Unregister the local broadcast receivers.
        if (downloaderReceiver != null) {
            // Receivers are unregistered before saveIfChanged below, so the SAVED result of that
            // last save is not received and does not update lastSavedTime.
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // If the cache state has changed, then save it.
        saveIfChanged();

        // Detaching the listener and callback stops a map that may still be held in the static
        // registry from calling back into a destroyed service.
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteCallback = null;
        }

        cache = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the action. START, SET_ITEM and unknown actions do nothing beyond keeping
        // the service started.
        String action = intent.getAction();
        if (action.equals("com.prinemex.bdube.AudioCache.action.START")) {
            // Starting the service needs no further work.
        } else if (action.equals("com.prinemex.bdube.AudioCache.action.SAVE_CACHE")) {
            // Save the cache to disk.
            String filename = intent.getStringExtra("com.prinemex.bdube.extra.FILENAME");
            // A missing or empty FILENAME falls back to currentFilename. If both are empty,
            // saveCache ignores the empty name and nothing is saved.
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }

            // With ONLY_IF_CHANGED set, the save is skipped when no status change happened after
            // the last confirmed save started.
            boolean onlyIfChanged = intent.getBooleanExtra("com.prinemex.bdube.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasUnsavedChanges()) {
                saveFile(filename);
            }
        } else if (action.equals("com.prinemex.bdube.AudioCache.action.LOAD_CACHE")) {
            // Load the cache data from disk.
            String filename = intent.getStringExtra("com.prinemex.bdube.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }

            // loadFile ignores an empty name and a name that is already loading.
            loadFile(filename);
        } else if (action.equals("com.prinemex.bdube.AudioCache.action.SET_ITEM")) {
            // Setting an item is not handled by this command.
        } else if (action.equals("com.prinemex.bdube.AudioCache.action.DOWNLOAD")) {
            String url = intent.getStringExtra("com.prinemex.bdube.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.prinemex.bdube.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.prinemex.bdube.extra.AUTOPLAY", false);
            PendingIntent pendingIntent = intent.getParcelableExtra("com.prinemex.bdube.extra.AUTOPLAY_INTENT");
            // The boolean result of download is dropped here. Callers learn the outcome from the
            // broadcasts instead.
            download(url, overwrite, autoplay, pendingIntent);
        } else if (action.equals("com.prinemex.bdube.AudioCache.action.DELETE")) {
            String url = intent.getStringExtra("com.prinemex.bdube.extra.FROM_URI");
            deleteCachedFile(url);
        }

        // START_NOT_STICKY tells the system not to recreate the service after killing it unless
        // new start intents are pending.
        return START_NOT_STICKY;
    }

    /**
     * Lazily builds one builder shared by every notification of this service. Content text and
     * progress set by one caller stay on it until another caller changes them.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (null == notificationBuilder) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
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

    /**
     * startForeground with the same id replaces the single notification, so all downloads share
     * it. The count decides when releaseForeground may drop it.
     */
    private void showForegroundNotification(Notification n) {
        foregroundCount++;
        startForeground(R.id.audio_download_notification, n);
    }

    /**
     * Clamping at zero keeps extra releases from driving the count negative. When the last holder
     * releases, a pending save is started before stopForeground(true) removes the notification.
     */
    private void releaseForeground() {
        foregroundCount--;
        if (foregroundCount <= 0) {
            foregroundCount = 0;

            // If the current cache has changed since the last time it was saved, then save it now
            saveIfChanged();

            // Turn off the foreground
            stopForeground(true);
        }
    }

    /**
     * Sets the field back to null once the set is empty, so null keeps meaning "none pending".
     */
    private void removePendingUrl(String url) {
        if (pendingUrls != null) {
            pendingUrls.remove(url);
            if (pendingUrls.isEmpty()) {
                pendingUrls = null;
            }
        }
    }

    /**
     * ArraySet ignores duplicates, so a URL marked twice still needs only one removal.
     */
    private void addPendingUrl(String url) {
        if (pendingUrls == null) {
            pendingUrls = new ArraySet<>();
        }
        pendingUrls.add(url);
    }

    /**
     * Hands a finished download that belongs to a non-active cache file to AudioCacheUpdater.
     * AudioCacheUpdaterReceiver handles that service's SAVED, CANCELLED and ERROR broadcasts. Any
     * empty argument aborts without starting the service.
     */
    private void storeDownloadedFile(String filename, String key, String path, Intent source) {
        if (null == filename || filename.isEmpty() || null == key || key.isEmpty() || null == path || path.isEmpty()) {
            return;
        }

        // Pass extras from the source intent
        Intent service = new Intent("com.prinemex.bdube.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                getApplicationContext(), AudioCacheUpdater.class);
        if (source != null) {
            // The downloader's extras, such as AUTOPLAY, are copied first. The three puts below
            // then replace any extras with the same names.
            service.putExtras(source.getExtras());
        }
        service.putExtra("com.prinemex.bdube.extra.AUDIO_CACHE_FILENAME", filename);
        service.putExtra("com.prinemex.bdube.extra.KEY", key);
        service.putExtra("com.prinemex.bdube.extra.PATH", path);
        ContextCompat.startForegroundService(this, service);
    }

    /**
     * Ignores empty names. A null map removes the entry instead of storing it, since
     * ConcurrentHashMap rejects null values.
     */
    public static void registerCacheMap(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMap != null) {
                cacheMaps.put(filename, cacheMap);
            } else {
                cacheMaps.remove(filename);
            }
        }
    }

    /**
     * Returns null for an empty name, a registry not yet created, or an unknown name. switchCache
     * treats null as "not loaded yet".
     */
    public static AudioCacheMap getCacheMap(String filename) {
        AudioCacheMap result = null;
        if (filename != null && filename.length() > 0) {
            if (cacheMaps != null) {
                result = cacheMaps.get(filename);
            }
        }
        return result;
    }

    /**
     * Records in the private "AudioCacheService" preferences that a file had nothing to merge.
     * mergeAndDelete reads the same "notfound_" key and starts no loader for that name while it is
     * set. apply writes to disk in the background, but the new value is visible to the next read
     * at once.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Always saves the active map, whatever name is given. A SAVE_CACHE with an explicit name
     * therefore writes the active map under that name.
     */
    private void saveFile(String filename) {
        saveCache(filename, cache);
    }

    /**
     * A request for the name already in savingFile is dropped. Example: two quick saves of "a"
     * start one saver, and "a" can be saved again only after its SAVED, CANCELLED or ERROR clears
     * savingFile. Starting a save of another name overwrites savingFile, so the earlier save's
     * result no longer matches and is ignored.
     */
    private void saveCache(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0 && cacheMap != null) {
            if (filename.equals(savingFile)) {
                return;
            }

            Intent service = new Intent(this, AudioCacheSaver.class);
            // The map is registered before the saver starts because the intent carries only the
            // file name.
            registerCacheMap(filename, cacheMap);
            service.putExtra("com.prinemex.bdube.extra.FILENAME", filename);
            savingFile = filename;
            // Taken at the start of the save, so a change made while the saver runs is later than
            // lastSavedTime and still counts as unsaved.
            saveStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, service);
        }
    }

    /**
     * Makes the map for filename active. With no registered map, a fresh empty map is registered
     * and a load is started. Otherwise the registered map gets this service's callbacks and, when
     * includeCurrentCache is set, first takes in the entries of a different active map.
     */
    private void switchCache(String filename, boolean includeCurrentCache) {
        boolean loadMap = false;

        AudioCacheMap cacheMap = getCacheMap(filename);
        if (cacheMap == null) {
            cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
            cacheMap.statusListener = statusListener;

            cache = cacheMap;
            registerCacheMap(filename, cache);
            loadMap = true;
        } else {
            cacheMap.deleteCallback = deleteCallback;
            cacheMap.statusListener = statusListener;

            if (includeCurrentCache && cache != null && cacheMap != cache) {
                cacheMap.mergeFrom(cache);
            }
            cache = cacheMap;
        }

        // Set before loadFile, because AudioCacheLoaderReceiver applies a normal LOADED result
        // only when its file equals currentFilename.
        currentFilename = filename;

        if (loadMap) {
            loadFile(filename);
        }
    }

    /**
     * Starts AudioCacheLoader unless the name is empty or already in loadingFile. loadingFile is
     * cleared by a LOADED result for the current file, or by a CANCELLED, FILE_NOT_FOUND or ERROR
     * result for that name.
     */
    final void loadFile(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFile)) {
            Intent service = new Intent(this, AudioCacheLoader.class);
            service.putExtra("com.prinemex.bdube.extra.FILENAME", filename);
            loadingFile = filename;
            startService(service);

            // A direct load also satisfies a queued request for the same file.
            if (filename.equals(queuedFilename)) {
                queuedFilename = "";
            }
        }
    }

    /**
     * Runs when a merge-and-delete load finishes. The map loaded for filename takes in the active
     * map's entries, becomes the active map under currentFilename, and filename's disk file,
     * registry entry and future merge loads are dropped. Returns false when filename is the
     * current file or no map is registered for it.
     */
    private boolean mergeCache(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(currentFilename)) {
            AudioCacheMap cacheMap = getCacheMap(filename);
            if (cacheMap != null) {
                cacheMap.deleteCallback = deleteCallback;
                cacheMap.statusListener = statusListener;

                // Entries flow from the active map into the loaded one, which then replaces it as
                // the active map.
                if (cacheMap != cache && cache != null) {
                    cacheMap.mergeFrom(cache);
                }
                cache = cacheMap;

                // Registered under the current name, not the merged one, so a later switch back to
                // currentFilename finds the merged result.
                registerCacheMap(currentFilename, cache);

                // getFileStreamPath resolves the plain name inside the app's private files
                // directory. The file is deleted in the background, and the result is ignored.
                File f = getFileStreamPath(filename);
                String path = f.getAbsolutePath();
                if (f.exists()) {
                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                        @Override
                        public void onDeleteFinished(boolean success) {
                            // The result of deleting the merged cache file is not used.
                        }
                    });
                    task.execute(path);
                }
                // Marking the name and removing its registry entry keeps a later mergeAndDelete
                // for the same file from loading or merging it again.
                markNotFound(this, filename);
                if (cacheMaps != null) {
                    cacheMaps.remove(filename);
                }
                return true;
            }
        }

        return false;
    }

    /**
     * Saves the active map under currentFilename only if a status change happened after the last
     * confirmed save started. With an empty currentFilename, saveCache does nothing.
     */
    private void saveIfChanged() {
        // If the current cache has changed since the last time it was saved, then save it now
        if (hasUnsavedChanges()) {
            saveCache(currentFilename, cache);
        }
    }

    /**
     * The broadcast helpers all add CATEGORY_DEFAULT. LOADED and CANCELLED carry a cache file name
     * in FILENAME, while the download helpers carry the URL in FROM_URI and the local path in
     * TO_PATH.
     */
    final void broadcastLoaded(String key) {
        Intent intent = new Intent();
        intent.setAction("com.prinemex.bdube.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.prinemex.bdube.extra.FILENAME", key);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.prinemex.bdube.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.prinemex.bdube.extra.FROM_URI", key);
        intent.putExtra("com.prinemex.bdube.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.prinemex.bdube.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.prinemex.bdube.extra.FROM_URI", key);
        intent.putExtra("com.prinemex.bdube.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.prinemex.bdube.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.prinemex.bdube.extra.FROM_URI", key);
        intent.putExtra("com.prinemex.bdube.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String key) {
        Intent intent = new Intent();
        intent.setAction("com.prinemex.bdube.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.prinemex.bdube.extra.FILENAME", key);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * FILE carries the item key and ERROR_MESSAGE the readable text.
     */
    final void broadcastErrorFor(String file, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.prinemex.bdube.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.prinemex.bdube.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.prinemex.bdube.extra.FILE", file);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends an empty FILE and no message, for failures that have no detail to report.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.prinemex.bdube.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.prinemex.bdube.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * False for a null key or an empty pending set.
     */
    final boolean isPending(String key) {
        return (pendingUrls != null && key != null && pendingUrls.contains(key));
    }

    private boolean hasUnsavedChanges() {
        // Both times start at 0, so nothing counts as unsaved until the first status change.
        return (lastChangeTime > lastSavedTime);
    }

    /**
     * Returns the part after the last '/', and looks for '\\' only when there is no '/'. Examples:
     * "a/b/c.mp3" gives "c.mp3", "a\\b.mp3" gives "b.mp3", "c.mp3" stays as it is, and null gives
     * "".
     */
    static String baseName(String filename) {
        if (null == filename) { return ""; }
        int end = filename.lastIndexOf('/');
        if (end < 0) {
            end = filename.lastIndexOf('\\');
        }
        String result = filename;
        if (end >= 0) {
            result = result.substring(end + 1);
        }
        return result;
    }


    // The following section contains our implementation of the interface
    @Override
    public void setItemDownloaded(String url, boolean downloaded) {
        // These setters forward to the active map and do nothing once onDestroy has set it to
        // null. Each status change then reaches statusListener.
        if (cache != null) {
            cache.setDownloaded(url, downloaded);
        }
    }

    @Override
    public void setItemStatus(String url, CacheItem.Status status) {
        if (cache != null) {
            cache.setStatus(url, status);
        }
    }

    @Override
    public void setItemProgressStatus(String url, int progress, CacheItem.Status status) {
        if (cache != null) {
            cache.setProgressStatus(url, progress, status);
        }
    }

    @Override
    public void setItemProgress(String url, int progress) {
        if (cache != null) {
            cache.setProgress(url, progress);
        }
    }

    @Override
    public String getCacheDirectory() {
        // Empty when there is no active map.
        return (cache != null ? cache.getDirectory() : "");
    }

    @Override
    public boolean downloadFile(String key) {
        // Plain download with no overwrite, no autoplay and no completion intent.
        return download(key, false, false, null);
    }

    /**
     * Returns true when the URL is already pending, is already cached on disk, or a download was
     * started. Returns false when there is no map, the key is empty, or the network check fails.
     * The foreground is raised before the checks, so every path that starts nothing calls
     * releaseForeground to keep the count balanced.
     */
    @Override
    public boolean download(String key, boolean overwrite, boolean autoplay, PendingIntent onFinished) {
        // Note that we are only checking the current cache for the targeted item but it is
        // possible that the item is also available in another cache.
        if (isPending(key)) {
            // Already downloading the item.
            return true;
        }

        Notification n = getNotificationBuilder()
                .setContentText("")
                .build();
        showForegroundNotification(n);

        if (cache != null && key != null && key.length() > 0) {
            // The downloaded flag is trusted only if the file is still on disk. A flagged item
            // whose file is gone falls through to a new download.
            if (!overwrite && cache.isDownloaded(key)) {
                // See if the file exists
                String path = cache.getFilePath(key);
                File checkFile = new File(path);
                if (checkFile.exists()) {
                    // Set the status back to ready
                    cache.setStatus(key, CacheItem.Status.READY);

                    broadcastAlreadyInCache(key, path);

                    // Nothing is downloaded, so drop the foreground again
                    releaseForeground();

                    return true;
                }
            }

            // When offline, nothing is queued and the item's status is left unchanged.
            if (NetworkUtil.isConnected()) {
                // Queue up the download
                cache.setStatus(key, CacheItem.Status.QUEUED);
                // Creates the cache directory if needed. The result is not checked.
                new File(cache.getDirectory()).mkdirs();

                // Assign the local file name for the item.
                String filename = cache.createFileName(key);
                // A local file name is assigned on every download request, whether or not
                // overwrite was asked for.
                cache.setFileName(key, filename);

                Intent service = new Intent(this, FileDownloader.class);
                service.putExtra("com.prinemex.bdube.extra.FROM_URI", key);
                service.putExtra("com.prinemex.bdube.extra.TO_PATH", cache.getFilePath(key));

                service.putExtra("com.prinemex.bdube.extra.ACCEPT_HEADER", "audio/*");

                service.putExtra("com.prinemex.bdube.extra.AUTOPLAY", autoplay);

                // FileDownloaderReceiver reads AUDIO_CACHE_FILENAME from downloader results and
                // compares it with currentFilename to decide whether a result belongs to the
                // active map.
                service.putExtra("com.prinemex.bdube.extra.AUDIO_CACHE_FILENAME", currentFilename);

                service.putExtra("com.prinemex.bdube.extra.TIMESTAMP", System.currentTimeMillis());

                // Pass on the autoplay intent to the FileDownloader
                if (onFinished != null) {
                    service.putExtra("com.prinemex.bdube.extra.AUTOPLAY_INTENT", onFinished);
                }

                service.putExtra("com.prinemex.bdube.extra.OVERWRITE", false);

                // HTML responses are not accepted as audio
                ArrayList<String> unacceptableTypes = new ArrayList<>();
                unacceptableTypes.add("text/html");
                service.putStringArrayListExtra("com.prinemex.bdube.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);

                startService(service);
                // Marked pending after the service is started. This is what lets a repeat call for
                // the same URL return early.
                addPendingUrl(key);

                return true;
            }
        }

        // Nothing is downloaded, so drop the foreground again
        releaseForeground();

        return false;
    }

    @Override
    public void cancelDownload(String key) {
        // Only QUEUED or DOWNLOADING items are cancelled. This call changes no status itself;
        // FileDownloaderReceiver sets CANCELLED and releases the foreground when a CANCELLED
        // result arrives.
        if (cache != null && key != null && key.length() > 0) {
            CacheItem.Status status = cache.getStatus(key);
            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                // Queue up the cancel request
                Intent service = new Intent("com.prinemex.bdube.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                service.putExtra("com.prinemex.bdube.extra.FROM_URI", key);
                service.putExtra("com.prinemex.bdube.extra.TIMESTAMP", System.currentTimeMillis());
                service.putExtra("com.prinemex.bdube.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(service);
            }
        }
    }

    @Override
    public boolean deleteCachedFile(String key) {
        // Returns false when there is no map, the key is empty, or the item is not marked
        // downloaded. Otherwise it returns true, even though the delete finishes later in
        // FileDeleteTask. An empty stored path returns true without touching the entry.
        if (cache != null && key != null && key.length() > 0 && cache.isDownloaded(key)) {
            // The file is downloaded; delete the local copy and update its entry.
            final String localPath = cache.getFilePath(key);
            if (null == localPath || localPath.length() <= 0) {
                return true;
            }

            File checkFile = new File(localPath);
            if (checkFile.exists()) {
                // Delete the local file, then update the in-memory cache.
                FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                    @Override
                    public void onDeleteFinished(boolean success) {
                        if (success) {
                            // The flag and status change only after a successful delete, so a
                            // failed delete leaves the item marked downloaded and sends an error
                            // instead.
                            cache.setDownloaded(key, false);
                            cache.setStatus(key, CacheItem.Status.READY);
                            broadcastDeleted(key, localPath);
                        } else {
                            broadcastErrorFor(key, getString(R.string.unable_to_delete_file, localPath));
                        }
                    }
                });
                task.execute(localPath);
            } else {
                // The file is already gone; just update its entry.
                cache.setDownloaded(key, false);
                cache.setStatus(key, CacheItem.Status.READY);
            }

            return true;
        }

        return false;
    }

    @Override
    public CacheItem getItem(String key) {
        // With no active map, these readers return neutral values: CacheItem.empty(), false or an
        // empty string.
        return (cache != null ? cache.getItem(key) : CacheItem.empty());
    }

    @Override
    public boolean containsItem(String key) {
        return (cache != null ? cache.contains(key) : false);
    }

    @Override
    public boolean isDownloaded(String key) {
        return (cache != null ? cache.isDownloaded(key) : false);
    }

    @Override
    public String getFilePath(String key) {
        return (cache != null ? cache.getFilePath(key) : "");
    }

    @Override
    public String getFileName(String key) {
        return (cache != null ? cache.getFileName(key) : "");
    }

    @Override
    public void changeCacheFile(String filename) {
        // The current name changes nothing. Leaving an unnamed cache calls switchCache with
        // merging, which merges only when a map for the target name is already registered. Leaving
        // a named cache registers and saves it first, then switches without merging. With no
        // active map, it switches directly.
        if (filename.length() > 0) {
            if (cache != null) {
                if (filename.equals(currentFilename)) {
                    return;
                }
                if (currentFilename == null || currentFilename.length() <= 0) {
                    switchCache(filename, true);
                    return;
                }

                // Register the current map so that it is available when switching back to it.
                registerCacheMap(currentFilename, cache);

                // Kick-off a save of the cache.
                saveFile(currentFilename);
            }

            // Switch to the new file. The cache will be loaded unless the cache is already loaded.
            switchCache(filename, false);
        }
    }

    @Override
    public void mergeAndDelete(String filename) {
        // Starts a loader flagged MERGE_AND_DELETE for another cache file, unless it is the
        // current file or was earlier marked not found. The LOADED result then goes to mergeCache,
        // and FILE_NOT_FOUND marks the name.
        if (filename.length() > 0) {
            boolean notFound = false;
            SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                notFound = prefs.getBoolean("notfound_" + filename, false);
            }

            if (!notFound && !filename.equals(currentFilename)) {
                Intent service = new Intent(this, AudioCacheLoader.class);
                service.putExtra("com.prinemex.bdube.extra.FILENAME", filename);
                service.putExtra("com.prinemex.bdube.extra.MERGE_AND_DELETE", true);
                startService(service);
            }
        }
    }

    // Our broadcast receivers
    public class FileDownloaderReceiver extends BroadcastReceiver {
        public FileDownloaderReceiver() {
            super();
        }

        /**
         * A result is handled when its source cache file is the current one or the active map
         * already contains the key. The action checks are separate ifs, but an intent has one
         * action, so at most one branch runs.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean isForCurrentMap = false;

            String sourceCacheFile = intent.getStringExtra("com.prinemex.bdube.extra.AUDIO_CACHE_FILENAME");
            // Example: with currentFilename "main", a result tagged "main" is handled even for a
            // key not yet in the map, while one tagged "other" is handled only if the active map
            // already contains that key.
            if (sourceCacheFile != null && sourceCacheFile.equals(currentFilename)) {
                isForCurrentMap = true;
            }

            if ("com.prinemex.bdube.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra("com.prinemex.bdube.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (isForCurrentMap || cache.contains(key)) {
                        String path = intent.getStringExtra("com.prinemex.bdube.extra.TO_PATH");

                        cache.setStatus(key, CacheItem.Status.DOWNLOADING);

                        // Marks the URL pending even if download did not, so the later DOWNLOADED,
                        // CANCELLED or ERROR result treats it as pending and releases the
                        // foreground.
                        addPendingUrl(key);

                        Intent outgoing = new Intent();
                        outgoing.setAction("com.prinemex.bdube.AudioCache.broadcast.DOWNLOADING");
                        outgoing.addCategory(Intent.CATEGORY_DEFAULT);
                        outgoing.putExtra("com.prinemex.bdube.extra.FROM_URI", key);
                        outgoing.putExtra("com.prinemex.bdube.extra.TO_PATH", path);
                        broadcastManager.sendBroadcast(outgoing);
                    }
                }
            }

            if ("com.prinemex.bdube.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra("com.prinemex.bdube.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (isForCurrentMap || cache.contains(key)) {
                        String path = intent.getStringExtra("com.prinemex.bdube.extra.TO_PATH");

                        cache.setDownloaded(key, true);
                        cache.setStatus(key, CacheItem.Status.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra("com.prinemex.bdube.extra.AUTOPLAY", false);
                        if (autoplay) {
                            // Start the autoplay operation
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.prinemex.bdube.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    // The autoplay intent is sent right after the item is marked
                                    // downloaded, before pending removal and the DOWNLOADED
                                    // broadcast.
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // The autoplay target is no longer available.
                                }
                            }
                        }

                        // Computed before removePendingUrl, because isPending is false afterwards.
                        // A result whose key is neither pending nor from the current map does not
                        // lower the count.
                        boolean needToReleaseForeground = isForCurrentMap || isPending(key);

                        // Remove it from the pending downloads
                        removePendingUrl(key);

                        // Broadcast the downloaded file
                        broadcastDownloaded(key, path);

                        // Release the foreground
                        if (needToReleaseForeground) {
                            releaseForeground();
                        }
                    }

                    // The download belongs to another cache file, so let the updater record it.
                    if (!isForCurrentMap) {
                        // This also runs when the branch above already updated the active map
                        // because it happened to contain the key.
                        String path = intent.getStringExtra("com.prinemex.bdube.extra.TO_PATH");
                        storeDownloadedFile(sourceCacheFile, key, path, intent);
                    }
                }
            }

            if ("com.prinemex.bdube.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra("com.prinemex.bdube.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (isForCurrentMap || cache.contains(key)) {
                        long progress = intent.getLongExtra("com.prinemex.bdube.extra.PROGRESS_BYTES", 0);
                        long contentLength = intent.getLongExtra("com.prinemex.bdube.extra.TOTAL_BYTES", 0);
                        String filename = intent.getStringExtra("com.prinemex.bdube.extra.TO_PATH");
                        if (filename != null) {
                            filename = baseName(filename);
                        } else {
                            filename = "";
                        }

                        // Notifying with the startForeground id updates the one foreground
                        // notification in place, showing the file's base name and the byte counts.
                        Notification n = getNotificationBuilder()
                                .setContentText(filename)
                                .setProgress((int) contentLength, (int) progress, false)
                                .build();
                        notificationManager.notify(R.id.audio_download_notification, n);
                    }
                }
            }

            if ("com.prinemex.bdube.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.prinemex.bdube.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (isForCurrentMap || cache.contains(key)) {
                        // No AudioCache CANCELLED broadcast is sent for a download;
                        // broadcastCancelled is used only for save and load results.
                        cache.setStatus(key, CacheItem.Status.CANCELLED);

                        if (isForCurrentMap || isPending(key)) {
                            removePendingUrl(key);
                            releaseForeground();
                        }
                    }
                }
            }

            if ("com.prinemex.bdube.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.prinemex.bdube.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (isForCurrentMap || cache.contains(key)) {
                        cache.setStatus(key, CacheItem.Status.ERROR);

                        // The downloader's message goes out in the FILE extra, without the key. A
                        // missing or empty message falls back to broadcastError.
                        String errorMessage = intent.getStringExtra("com.prinemex.bdube.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent outgoing = new Intent();
                            outgoing.setAction("com.prinemex.bdube.AudioCache.broadcast.ERROR");
                            outgoing.addCategory(Intent.CATEGORY_DEFAULT);
                            outgoing.putExtra("com.prinemex.bdube.extra.FILE", errorMessage);
                            broadcastManager.sendBroadcast(outgoing);
                        } else {
                            broadcastError();
                        }

                        if (isForCurrentMap || isPending(key)) {
                            removePendingUrl(key);
                            releaseForeground();
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results for downloads stored into a non-active cache file. When
     * the active map did not contain the key, FileDownloaderReceiver left it pending, so the
     * foreground is released here instead.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        public AudioCacheUpdaterReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.prinemex.bdube.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.prinemex.bdube.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.prinemex.bdube.extra.PATH");

                    boolean autoplay = intent.getBooleanExtra("com.prinemex.bdube.extra.AUTOPLAY", false);
                    if (autoplay) {
                        // Start the autoplay operation
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.prinemex.bdube.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // The autoplay target is no longer available.
                            }
                        }
                    }

                    // Example: a key downloaded for file "other" and missing from the active map
                    // is still pending, so this result removes it, announces it and releases. If
                    // it was already removed, only DOWNLOADED is sent again.
                    if (isPending(key)) {
                        removePendingUrl(key);
                        broadcastDownloaded(key, path);
                        releaseForeground();
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.prinemex.bdube.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.prinemex.bdube.extra.KEY");
                if (key != null && key.length() > 0) {
                    // CANCELLED and ERROR send nothing to clients; they only clear the pending
                    // entry and the foreground it holds.
                    if (isPending(key)) {
                        removePendingUrl(key);
                        releaseForeground();
                    }
                }
            } else if ("com.prinemex.bdube.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.prinemex.bdube.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        removePendingUrl(key);
                        releaseForeground();
                    }
                }
            }
        }
    }

    /**
     * Acts only on results for the name in savingFile. Each one clears savingFile so that name can
     * be saved again, then starts any queued load. Only SAVED advances lastSavedTime, so after
     * CANCELLED or ERROR the changes still count as unsaved.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        public AudioCacheSaverReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.prinemex.bdube.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String file = intent.getStringExtra("com.prinemex.bdube.extra.FILENAME");
                if (file != null && file.equals(savingFile)) {
                    // Uses the time the save started, so a change made while it ran stays
                    // unsaved.
                    lastSavedTime = saveStartTime;

                    // Announce the success
                    Intent outgoing = new Intent();
                    outgoing.setAction("com.prinemex.bdube.AudioCache.broadcast.SAVED");
                    outgoing.addCategory(Intent.CATEGORY_DEFAULT);
                    outgoing.putExtra("com.prinemex.bdube.extra.FILENAME", file);
                    broadcastManager.sendBroadcast(outgoing);

                    // Clearing savingFile here lets saveCache accept this name again.
                    savingFile = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.prinemex.bdube.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String file = intent.getStringExtra("com.prinemex.bdube.extra.FILENAME");
                if (file != null && file.equals(savingFile)) {
                    broadcastCancelled(file);
                    savingFile = "";

                    // If we have a queued file, then load it.
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.prinemex.bdube.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String file = intent.getStringExtra("com.prinemex.bdube.extra.FILENAME");
                if (file != null && file.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";

                    // If we have a queued file, then load it.
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * A merge-and-delete LOADED goes to mergeCache whatever loadingFile holds. A normal LOADED is
     * applied only when its file equals currentFilename.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        public AudioCacheLoaderReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.prinemex.bdube.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String file = intent.getStringExtra("com.prinemex.bdube.extra.FILENAME");
                if (file != null && file.length() > 0) {
                    boolean isMergeAndDelete = intent.getBooleanExtra("com.prinemex.bdube.extra.MERGE_AND_DELETE", false);
                    if (isMergeAndDelete) {
                        if (mergeCache(file)) {
                            // Stamping lastChangeTime marks the merged map as unsaved, so the next
                            // saveIfChanged writes it under currentFilename.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(file);
                        }
                    } else if (file.equals(currentFilename)) {
                        // switchCache finds the map registered under this name and reattaches the
                        // callbacks. With includeCurrentCache set, it merges in the previous
                        // active map when that is a different object.
                        switchCache(file, true);

                        // Remove it from the queue if it exists
                        if (file.equals(queuedFilename)) {
                            queuedFilename = "";
                        }

                        // Announce the success
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(file);
                        loadingFile = "";
                    }
                }
            } else if ("com.prinemex.bdube.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String file = intent.getStringExtra("com.prinemex.bdube.extra.FILENAME");
                if (file != null && file.equals(loadingFile)) {
                    broadcastCancelled(file);
                    loadingFile = "";
                }
            } else if ("com.prinemex.bdube.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String file = intent.getStringExtra("com.prinemex.bdube.extra.FILENAME");
                boolean isMergeAndDelete = intent.getBooleanExtra("com.prinemex.bdube.extra.MERGE_AND_DELETE", false);
                if (isMergeAndDelete) {
                    // A missing file for a merge only records the name. No error is broadcast and
                    // loadingFile is untouched, because merge loads do not set it.
                    markNotFound(AudioCacheService.this, file);
                } else {
                    if (file != null && file.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            } else if ("com.prinemex.bdube.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String file = intent.getStringExtra("com.prinemex.bdube.extra.FILENAME");
                boolean isMergeAndDelete = intent.getBooleanExtra("com.prinemex.bdube.extra.MERGE_AND_DELETE", false);
                // Errors of merge-and-delete loads are dropped silently, and the name is not
                // marked, so a later mergeAndDelete tries that file again.
                if (!isMergeAndDelete) {
                    if (file != null && file.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

}
