/*
 * Runs playlist loading, expanding and saving as background work, one request at a time, and
 * reports each outcome through local broadcasts. onHandleIntent dispatches on the intent action. A
 * load reads a file through Playlist.PlaylistFile and checks its age. An expand builds a new
 * playlist from string-array resources with Playlist.PlaylistExpander and may then save it. A save
 * writes the shared static loadedPlaylist to a file. Every status change is kept in a volatile
 * field and also committed to SharedPreferences, so the static isLoading, isSaving and isExpanding
 * helpers can read it from other components, while ACTION_CANCEL is acted on in onStartCommand so
 * it reaches work already running on the worker thread.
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

public class Audioplayer_1589781627_c4ffd6cc09_PlaylistManager extends IntentService {

    /**
     * Actions accepted by this service; ACTION_CANCEL is acted on in onStartCommand, and its
     * branch in onHandleIntent does nothing.
     */
    public static final String ACTION_LOAD =                   "com.prinemex.bdube.Audioplayer_1589781627_c4ffd6cc09.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE =                   "com.prinemex.bdube.Audioplayer_1589781627_c4ffd6cc09.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL =                 "com.prinemex.bdube.Audioplayer_1589781627_c4ffd6cc09.PlaylistManager.action.CANCEL";
    public static final String ACTION_EXPAND =                 "com.prinemex.bdube.Audioplayer_1589781627_c4ffd6cc09.PlaylistManager.action.EXPAND";

    /**
     * Extras read from incoming intents; the four *_RES_ID extras name string-array resources and
     * are read only for ACTION_EXPAND, defaulting to 0 when absent.
     */
    public static final String EXTRA_FILENAME =                "com.prinemex.bdube.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS =       "com.prinemex.bdube.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_FILES_RES_ID =                   "com.prinemex.bdube.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID =                  "com.prinemex.bdube.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID =            "com.prinemex.bdube.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID =             "com.prinemex.bdube.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING =           "com.prinemex.bdube.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Extras put on outgoing broadcasts: the playlist id and the name of the status at the moment
     * of sending.
     */
    public static final String EXTRA_PLAYLIST_ID =             "com.prinemex.bdube.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS =                  "com.prinemex.bdube.PlaylistManager.extra.STATUS";

    /**
     * Result actions sent through LocalBroadcastManager, so only receivers registered in this
     * process get them; each intent carries CATEGORY_DEFAULT.
     */
    public static final String BROADCAST_PLAYLIST_LOADED =      "com.prinemex.bdube.Audioplayer_1589781627_c4ffd6cc09.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =  "com.prinemex.bdube.Audioplayer_1589781627_c4ffd6cc09.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED =       "com.prinemex.bdube.Audioplayer_1589781627_c4ffd6cc09.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED =    "com.prinemex.bdube.Audioplayer_1589781627_c4ffd6cc09.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR =                "com.prinemex.bdube.Audioplayer_1589781627_c4ffd6cc09.PlaylistManager.broadcast.ERROR";

    /**
     * Preference key for the persisted status, stored in the preferences file named by
     * getPackagePrefix without its trailing dot.
     */
    private static final String KEY_STATUS = "STATUS";
    private LocalBroadcastManager broadcastManager;
    /**
     * Set on the main thread by onStartCommand and read on the worker thread, hence volatile;
     * nothing here sets it back to false.
     */
    private volatile boolean cancelled;
    /**
     * Last value passed to setStatus; onDestroy checks it for SAVING, and error and not-loaded
     * broadcasts copy its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Hold the file and expander of the current job so that onStartCommand and onDestroy, on
     * another thread, can cancel whichever one is in progress.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistExpander playlistBuilder;
    /**
     * Static, so it is shared by every instance with no locking; it is set after a successful load
     * or expand, or through setLoadedPlaylist, and ACTION_EXPAND and ACTION_SAVE work on it.
     */
    private static Playlist loadedPlaylist;

    public Audioplayer_1589781627_c4ffd6cc09_PlaylistManager() {
        // The name labels the worker thread that IntentService uses for onHandleIntent.
        super("Audioplayer_1589781627_c4ffd6cc09_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the age check in loadPlaylist, so any readable file is accepted;
     * intents built without this extra get a one-day limit in onHandleIntent instead.
     */
    static Intent createLoadIntent(final Context context, final String filename) {

        final Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1589781627_c4ffd6cc09_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Returns null and leaves status untouched when the file load is cancelled. Otherwise the
     * status ends as FRESH, STALE, NOT_FOUND or ERROR_LOADING.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {

        // Stored in the field before loading starts so a cancel arriving mid-load can mark this
        // file cancelled.
        playlistFile = new Playlist.PlaylistFile();

        Playlist playlist = null;

        try {
            // The clock is read before the load, so the age compares the file timestamp with the
            // moment loading began.
            final long now = System.currentTimeMillis();

            playlistFile.load(this, filename);

            // A cancelled or failed load leaves playlist null and status unchanged; onHandleIntent
            // then reports either the cancellation or a not-loaded broadcast.
            if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
                final long fileAge = now - playlistFile.timestamp;

                // With maxAgeMillis 86400000, a file stamped 3600000 ms ago is FRESH and one
                // stamped 90000000 ms ago is STALE; a timestamp in the future gives a negative age
                // and is also STALE, while a max age of 0 or less accepts everything.
                if (maxAgeMillis <= 0L || (fileAge >= 0L && fileAge <= maxAgeMillis)) {
                    playlist = playlistFile.toPlaylist(this);

                    setStatus(PlaylistStatus.FRESH);

                    // AudioService gets the playlist here, before onHandleIntent stores it and
                    // broadcasts.
                    AudioService.onPlaylistLoaded(playlist);
                }
                else
                    setStatus(PlaylistStatus.STALE);
            }
        }
        catch (final FileNotFoundException e) {
            // FileNotFoundException is a subclass of IOException, so this catch must come first to
            // yield NOT_FOUND rather than ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (final IOException e) {
            e.printStackTrace();

            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Returns UNKNOWN when no status was ever stored; valueOf throws IllegalArgumentException if
     * the stored text is not a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Same file name as saveStatus uses: the package prefix minus its final dot.
        final SharedPreferences preferences = context.getSharedPreferences(getPackagePrefix().substring(0,  getPackagePrefix().length() - 1), MODE_PRIVATE);

        if (preferences != null && preferences.contains(KEY_STATUS))
            status = PlaylistStatus.valueOf(preferences.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));

        return status;
    }

    public static String getPackagePrefix() {
        return "com.prinemex.bdube.Audioplayer_1589781627_c4ffd6cc09.PlaylistManager.";
    }

    /**
     * Replaces the shared playlist that later ACTION_EXPAND and ACTION_SAVE requests work on.
     */
    static void setLoadedPlaylist(final Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * A null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING and an
     * error broadcast carrying the filename; only a completed save broadcasts PLAYLIST_SAVED.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {

        boolean ok = false;

        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // Stored in the field while status is SAVING, which onDestroy checks before cancelling
            // the file.
            playlistFile = new Playlist.PlaylistFile(playlist);

            try {
                playlistFile.save(this, filename);

                ok = true;

                setStatus(PlaylistStatus.SAVED);

                broadcastPlaylistSaved(filename);
            }
            catch (final IOException e) {
                e.printStackTrace();
            }
        }

        if (!ok) {
            setStatus(PlaylistStatus.ERROR_SAVING);

            broadcastError(filename, null);
        }
    }

    /**
     * The field update serves this instance; the committed preference serves readStatus callers
     * elsewhere.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;

        saveStatus(KEY_STATUS, status);
    }

    private void broadcastPlaylistSaved(final String filename) {

        final Intent intent = new Intent();

        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(final String key, final PlaylistStatus status) {

        final SharedPreferences preferences = getSharedPreferences(getPackagePrefix().substring(0,  getPackagePrefix().length() - 1), MODE_PRIVATE);

        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString(key, status.name());

                // commit writes synchronously, so the new status is on disk before setStatus
                // returns and the next broadcast is sent.
                editor.commit();
            }
        }
    }

    /**
     * Receivers tell failures apart by EXTRA_STATUS, so callers must call setStatus before this;
     * filename and id are added only when non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {

        final Intent intent = new Intent();

        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);

        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static boolean isExpanding(final ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here, and isSaving counts it as saving too.
     */
    static boolean isLoading(final ContextWrapper context) {

        final PlaylistStatus status = readStatus(context);

        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(final ContextWrapper context) {

        final PlaylistStatus status = readStatus(context);

        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {

        super.onCreate();

        // Every broadcast helper uses this manager; IntentService calls onCreate before any
        // onHandleIntent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A file still pending or running is marked cancelled unless a save is under way; a
        // pending or running expander is cancelled either way.
        if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning()))
            playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;

        if (playlistBuilder != null && (playlistBuilder.isPending() || playlistBuilder.isRunning()))
            playlistBuilder.cancel();

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {

        // Runs on the IntentService worker thread, handling queued intents one after another.
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // 86400000 ms is 24 hours; it applies only when the extra is missing, since
                // createLoadIntent always supplies 0.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                Playlist playlist;

                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMillis);

                    // Cancellation is checked before the result, so a cancel wins even if a
                    // playlist was read.
                    if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (playlistBuilder != null && playlistBuilder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);

                        broadcastError(filename, null);
                    }
                    else if (playlist != null) {
                        final Intent intent_out = new Intent();

                        intent_out.setAction(BROADCAST_PLAYLIST_LOADED);
                        intent_out.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast goes out so receivers can fetch it at once
                        // with getLoadedPlaylist.
                        loadedPlaylist = playlist;
                        intent_out.putExtra(EXTRA_FILENAME, filename);
                        intent_out.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                        broadcastManager.sendBroadcast(intent_out);
                    }
                    else {
                        final Intent intent_out = new Intent();

                        intent_out.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        intent_out.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status name tells receivers why nothing loaded, such as STALE,
                        // NOT_FOUND or ERROR_LOADING.
                        intent_out.putExtra(EXTRA_STATUS, status.name());
                        intent_out.putExtra(EXTRA_FILENAME, filename);

                        broadcastManager.sendBroadcast(intent_out);
                    }
                }
                else {
                    // A null or empty filename fails without touching any file.
                    setStatus(PlaylistStatus.ERROR_LOADING);

                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion works on the playlist left by an earlier load or expand; without one
                // the request ends in ERROR_EXPANDING.
                final Playlist playlist = loadedPlaylist;

                if (playlist != null) {
                    final String playlistId = playlist.id;
                    // A missing id stays 0, and Resources.getStringArray throws NotFoundException
                    // for an id that does not exist.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename still passes the empty check, and savePlaylist then ends in
                    // ERROR_SAVING.
                    final boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expandedPlaylist = null;

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, playlist.id);
                    }
                    else {
                        final Resources resources = getResources();

                        if (resources != null) {
                            // Put in the field before expanding so a cancel from onStartCommand
                            // can reach it during expand.
                            playlistBuilder = new Playlist.PlaylistExpander(playlist.id, playlist.name);

                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);

                            // Metadata is copied from the source playlist; id and name go through
                            // the constructor.
                            playlistBuilder.description = playlist.description;
                            playlistBuilder.genre = playlist.genre;
                            playlistBuilder.author = playlist.author;
                            playlistBuilder.copyright = playlist.copyright;

                            expandedPlaylist = playlistBuilder.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }

                    // A cancel seen by the expander overrides any result that was built.
                    if (playlistBuilder != null && playlistBuilder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, playlistId);
                    }
                    else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        final Intent intent_out = new Intent();

                        intent_out.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        intent_out.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the shared one before the broadcast; the
                        // optional save runs only after receivers have been told.
                        loadedPlaylist = expandedPlaylist;
                        intent_out.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

                        broadcastManager.sendBroadcast(intent_out);

                        if (save)
                            savePlaylist(expandedPlaylist, filename);
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);

                        broadcastError(null, playlist.id);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again itself when it has valid input.
                setStatus(PlaylistStatus.SAVING);

                savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Called on the main thread for each start request, so a cancel takes effect at once instead
     * of waiting behind the intent being handled; every intent is still passed on to
     * IntentService.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (playlistFile != null)
                    playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;

                if (playlistBuilder != null)
                    playlistBuilder.cancel();

                // Stopping the service triggers onDestroy, which repeats the cancel checks for
                // file and expander.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
