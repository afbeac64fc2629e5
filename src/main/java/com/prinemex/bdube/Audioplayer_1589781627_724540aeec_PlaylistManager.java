/*
 * Runs playlist work on the IntentService worker thread. A queued LOAD reads a playlist file and
 * checks its age, EXPAND builds a fuller playlist from string-array resources, and SAVE writes the
 * current playlist to a file. Results go out as local broadcasts whose extras carry the file name,
 * the playlist id and a status name. Each step records its status both in a field and in private
 * shared preferences, so the static helpers can read it without the service instance. A CANCEL
 * intent is caught in onStartCommand on the main thread, which flags the running loader or
 * expander so the worker sees it mid-task.
 */
package com.prinemex.bdube;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands and saves playlists in the background and reports the results
 * through local broadcasts.
 */
public class Audioplayer_1589781627_724540aeec_PlaylistManager extends IntentService {

    private static final String PACKAGE_NAME
            = "com.prinemex.bdube";
    // Defines the key for the status "extra" in an Intent
    private static final String EXTENDED_DATA_STATUS
            = PACKAGE_NAME + ".PlaylistManager.extra.STATUS";
    // Defines the key for the filename "extra" in an Intent
    private static final String EXTENDED_DATA_FILENAME
            = PACKAGE_NAME + ".PlaylistManager.extra.FILENAME";
    /**
     * Key for the playlist id extra, used by the loaded and expanded broadcasts and by error
     * broadcasts that know the id.
     */
    private static final String EXTENDED_DATA_PLAYLIST_ID
            = PACKAGE_NAME + ".PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Preference key under which setStatus stores the PlaylistStatus constant name that getStatus
     * later reads back.
     */
    private static final String KEY_STATUS
            = "STATUS";

    /**
     * Request actions are built from getActionPrefix, so they share one prefix with the broadcast
     * actions below.
     */
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    private static final String EXTRA_MAX_AGE_MILLISECS = PACKAGE_NAME + ".PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private static final String EXTRA_FILES_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = PACKAGE_NAME + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // Defines a custom Intent action
    private static final String ACTION_BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";

    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
     * them on the main thread to cancel work in progress.
     */
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so the last loaded or expanded playlist outlives a single service run and can be
     * read through getCurrentPlaylist or replaced through setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set only from onStartCommand on a CANCEL intent, then read by onHandleIntent on the worker
     * thread.
     */
    private volatile boolean cancelled;

    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        // The preferences file name must match the one saveStatus writes to. A stored value must
        // name a PlaylistStatus constant, or valueOf throws IllegalArgumentException.
        SharedPreferences prefs = contextWrapper.getSharedPreferences("com.prinemex.bdube.Audioplayer_1589781627_724540aeec.PlaylistManager", MODE_PRIVATE);
        if (prefs != null && prefs.contains(KEY_STATUS)) {
            result = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    public static String getActionPrefix() {
        return "com.prinemex.bdube.Audioplayer_1589781627_724540aeec.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audioplayer_1589781627_724540aeec_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    public Audioplayer_1589781627_724540aeec_PlaylistManager() {
        super("Audioplayer_1589781627_724540aeec_PlaylistManager");
    }

    /**
     * Create an intent with parameters for the PlaylistManager to load a playlist from a file.
     */
    static Intent createLoadIntent(Context context,
                                   String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1589781627_724540aeec_PlaylistManager.class);
        intent.putExtra(EXTENDED_DATA_FILENAME, filename);
        // Zero switches off the age check in loadPlaylist, so loads started from this intent never
        // report STALE.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Retrieve the current playlist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader field holds the save in progress, so only a pending or running
        // load gets marked CANCELLED here.
        if (this.status != PlaylistStatus.SAVING && (this.loader != null)
                && (this.loader.isPending() || this.loader.isRunning())) {
            this.loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
        }
        if ((this.expander != null) && (this.expander.isRunning() || this.expander.isPending())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTENDED_DATA_FILENAME);
                // The default applies only when the extra is missing; createLoadIntent always puts
                // 0.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L);
                // A null or empty file name fails at once with ERROR_LOADING, and no loader is
                // created.
                if ((filename != null) && !"".equals(filename)) {
                    // load the playlist file
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Checks all three cancellation signals after the load returns, because CANCEL
                    // can arrive on the main thread while loadPlaylist runs.
                    if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    if (playlist == null) {
                        // The status extra carries whatever loadPlaylist left: STALE, NOT_FOUND
                        // or ERROR_LOADING.
                        Intent localIntent = new Intent();
                        localIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Add the status to the Intent
                        localIntent.putExtra(EXTENDED_DATA_STATUS, this.status.name());
                        localIntent.putExtra(EXTENDED_DATA_FILENAME, filename);
                        // Broadcasts the Intent to receivers in this app.
                        broadcastManager.sendBroadcast(localIntent);
                    } else {
                        Intent localIntent = new Intent();
                        localIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is set before the broadcast, so a receiver that calls
                        // getCurrentPlaylist gets the playlist it was told about.
                        currentPlaylist = playlist;
                        localIntent.putExtra(EXTENDED_DATA_FILENAME, filename);
                        localIntent.putExtra(EXTENDED_DATA_PLAYLIST_ID,
                                playlist.id);
                        // Broadcasts the Intent to receivers in this app.
                        broadcastManager.sendBroadcast(localIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Read once into a local so a concurrent setCurrentPlaylist cannot swap the
                // playlist partway through expansion. playlistId is kept for the error broadcasts.
                Playlist current = currentPlaylist;
                String playlistId = null;
                if (current != null) {
                    playlistId = current.id;
                    // Each res id must name a string array resource. A missing extra gives 0.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTENDED_DATA_FILENAME);
                    // A null file name passes this test. savePlaylist then rejects it and
                    // broadcasts ERROR_SAVING after the expanded broadcast has gone out.
                    boolean saveAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist playlist = null;
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, current.id);
                    } else {
                        // expand the playlist using the string arrays given by the res ids
                        final Resources res = getResources();
                        if (res != null) {
                            this.expander = new Playlist.PlaylistExpander(current.id,
                                    current.name);
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] types = res.getStringArray(typesResId);
                            // The expander is created with only the id and name, so the other
                            // playlist fields are copied over by hand to carry them into the built
                            // playlist.
                            this.expander.baseUri = current.baseUri;
                            this.expander.author = current.author;
                            this.expander.description = current.description;
                            this.expander.artworkUri = current.artworkUri;
                            playlist = this.expander.expand(files, titles, descriptions, types)
                                    .build();
                        }
                    }
                    // Checked after expand returns, since expander.cancel() from onStartCommand or
                    // onDestroy can run while expansion is in progress.
                    if (this.expander != null && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        // The status becomes EXPANDED before AudioService and the receivers are
                        // told, so isExpanding already returns false when they react.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        Intent localIntent = new Intent();
                        localIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        localIntent.putExtra(EXTENDED_DATA_PLAYLIST_ID,
                                playlist.id);
                        // Broadcasts the Intent to receivers in this app.
                        broadcastManager.sendBroadcast(localIntent);
                        // The save runs only after the expanded broadcast, and it moves the status
                        // on to SAVING, then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTENDED_DATA_FILENAME);
                // Saves the static playlist as it is now. If none has been loaded, savePlaylist
                // reports ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }

    }

    /* (non-Javadoc)
     * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so CANCEL takes
        // effect while another intent is still being handled on the worker thread.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                this.cancelled = true;
                if (this.loader != null) {
                    this.loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                // stopSelf leads to onDestroy, which cancels again any loader or expander still
                // pending or running.
                this.stopSelf();
            }
        }
        // The CANCEL intent still goes to the superclass and is queued, so it later reaches
        // onHandleIntent, where that branch does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist result = null;
        this.loader = new Playlist.PlaylistFile();
        try {
            // The time is taken before loading, so a slow read does not make the file look older.
            // For example, maxAge 1000 with currentTime 10000 and timestamp 8500 gives fileAge
            // 1500, so the result is STALE and null is returned.
            final long currentTime = System.currentTimeMillis();
            this.loader.load(this, filename);
            // A cancelled or failed load sets no status here and returns null. After a failure the
            // status stays LOADING.
            if (this.loader.isCancelled() || this.loader.hasFailed()) {
                // do nothing.
            } else {
                final long fileAge = currentTime - this.loader.timestamp;
                // A negative age (a timestamp later than now) is also treated as stale. A maxAge
                // of 0 or less skips the check entirely.
                if (maxAge > 0 && (fileAge < 0 || fileAge > maxAge)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    // Only a fresh file is turned into a Playlist and passed to AudioService.
                    // Stale files return null, with the status left at STALE.
                    result = this.loader.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(result);
                }
            }
        } catch (FileNotFoundException fnfe) {
            // FileNotFoundException is a subclass of IOException, so it must be caught first to
            // report NOT_FOUND rather than ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return result;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty file name, skips the write and goes straight to the
        // ERROR_SAVING broadcast below.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The save reuses the loader field, which is why onDestroy leaves it alone while the
            // status is SAVING.
            this.loader = new Playlist.PlaylistFile(playlist);
            try {
                this.loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                // Broadcasts the Intent to receivers in this app.
                broadcastPlaylistSaved(filename);
                // The return skips the shared error path. An IOException falls through to it.
                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Every status change goes through here, so the field that broadcastError reads and the
     * preference that getStatus reads stay in step.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // save the status in the preferences so getStatus can read it.
        saveStatus(KEY_STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent localIntent = new Intent();
        // The literal equals getActionPrefix() plus "broadcast.PLAYLIST_SAVED".
        localIntent.setAction("com.prinemex.bdube.Audioplayer_1589781627_724540aeec.PlaylistManager.broadcast.PLAYLIST_SAVED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTENDED_DATA_FILENAME, filename);
        // Broadcasts the Intent to receivers in this app.
        broadcastManager.sendBroadcast(localIntent);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences("com.prinemex.bdube.Audioplayer_1589781627_724540aeec.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes to storage before returning, which is acceptable here because
                // callers run on the worker thread. Its boolean result is not checked.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.prinemex.bdube.Audioplayer_1589781627_724540aeec.PlaylistManager.broadcast.ERROR");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Add the status to the Intent
        localIntent.putExtra(EXTENDED_DATA_STATUS, this.status.name());
        // The file name and playlist id extras are added only when known. Receivers must allow
        // either or both to be absent.
        if (filename != null) {
            localIntent.putExtra(EXTENDED_DATA_FILENAME, filename);
        }
        if (playlistId != null) {
            localIntent.putExtra(EXTENDED_DATA_PLAYLIST_ID, playlistId);
        }
        // Broadcasts the Intent to receivers in this app.
        broadcastManager.sendBroadcast(localIntent);
    }
}
