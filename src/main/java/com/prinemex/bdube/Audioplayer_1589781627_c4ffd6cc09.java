/*
 * Shows the loaded playlist's tracks and drives downloads and track info lookups. onCreate
 * registers for playlist broadcasts, binds the cache service and starts loading PLAYLIST_FILE; a
 * missing file leads to seedPlaylist, and a loaded or expanded playlist is shown. A tap runs
 * showTrackInfo: progress dialog 3 appears and a lookup thread runs trackInfoReady. That thread
 * reads the cached file's tags and posts a presenter, which fills the fields, calls
 * trackInfoDetected and shows dialog 2. The presenters, the failure reporter and the forwarder
 * come from overridable factory methods.
 */
package com.prinemex.bdube;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The player screen: the playlist's tracks in a grid. A long press downloads a track into the
 * cache, a tap shows its info.
 */
public class Audioplayer_1589781627_c4ffd6cc09 extends Activity {

    /**
     * Passed to the playlist manager both to load and, after seeding, to save.
     */
    static final String PLAYLIST_FILE = "playlist.json";
    /**
     * The cache file the service is switched to as soon as it connects.
     */
    static final String CACHE_FILE = "audio_cache";

    // Set by the track info callbacks and shown in dialog 2.
    String lastPlaylistId;
    String trackTitle = "";
    String trackArtist = "";
    String trackAlbum = "";
    String trackYear = "";
    String trackComment = "";
    String trackUrl = "";
    boolean trackInfoAvailable;
    String trackInfoText = "";
    AlertDialog trackInfoDialog;

    /**
     * Null until the service connects and again after it disconnects; each user checks it first.
     */
    AudioCacheManager cacheManager;
    RecyclerView trackList;
    /**
     * Holds the same item objects as the playlist, which lookUpTrack relies on when it checks
     * contains.
     */
    final List<AudioItem> tracks = new ArrayList<>();
    String playlistId;
    /**
     * The current lookup thread: stopTrackInfoLookup interrupts it and infoRetrieved clears it.
     */
    Thread trackInfoLookup;
    /**
     * Created in onCreate on the main thread, so every posted presenter runs there.
     */
    Handler handler;

    final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is cast unchecked to ServiceBinder. The cache file is switched before the
            // manager is used for anything else.
            cacheManager = ((ServiceBinder<AudioCacheService>) binder).getService();
            cacheManager.changeCacheFile(CACHE_FILE);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheManager = null;
        }
    };

    final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // LOADED and EXPANDED both redisplay whatever the manager now holds as the loaded
            // playlist.
            if (Audioplayer_1589781627_c4ffd6cc09_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(intent.getAction())) {
                seedPlaylist();
            } else {
                showPlaylist(Audioplayer_1589781627_c4ffd6cc09_PlaylistManager.getLoadedPlaylist());
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handler = new Handler();
        trackList = new RecyclerView(this);
        trackList.setLayoutManager(new ColumnGridLayoutManager(this, DisplayUtils.isTablet(this) ? 2 : 1));
        trackList.setAdapter(new TrackAdapter());
        setContentView(trackList);

        IntentFilter filter = new IntentFilter(Audioplayer_1589781627_c4ffd6cc09_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
        filter.addAction(Audioplayer_1589781627_c4ffd6cc09_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
        filter.addAction(Audioplayer_1589781627_c4ffd6cc09_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver is registered before the load starts below, so the load's broadcast finds
        // it.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);

        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        startService(Audioplayer_1589781627_c4ffd6cc09_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
    }

    @Override
    protected void onDestroy() {
        stopTrackInfoLookup();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        // Balances bindService in onCreate.
        unbindService(cacheConnection);
        super.onDestroy();
    }

    /**
     * No playlist file yet: the playlist starts from the resources, is expanded with its tracks
     * and saved.
     */
    void seedPlaylist() {
        Playlist playlist = new Playlist();
        playlist.id = getString(R.string.playlist_id);
        playlist.name = getString(R.string.playlist_name);
        // Set first, so the EXPANDED broadcast shows this playlist once the tracks are added.
        Audioplayer_1589781627_c4ffd6cc09_PlaylistManager.setLoadedPlaylist(playlist);
        startService(new Intent(Audioplayer_1589781627_c4ffd6cc09_PlaylistManager.ACTION_EXPAND, null, this,
                Audioplayer_1589781627_c4ffd6cc09_PlaylistManager.class)
                .putExtra(Audioplayer_1589781627_c4ffd6cc09_PlaylistManager.EXTRA_FILES_RES_ID, R.array.playlist_files)
                .putExtra(Audioplayer_1589781627_c4ffd6cc09_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.playlist_titles)
                .putExtra(Audioplayer_1589781627_c4ffd6cc09_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions)
                .putExtra(Audioplayer_1589781627_c4ffd6cc09_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types)
                .putExtra(Audioplayer_1589781627_c4ffd6cc09_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE)
                .putExtra(Audioplayer_1589781627_c4ffd6cc09_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true));
    }

    void showPlaylist(Playlist playlist) {
        // Copies the references, not the items; notifyDataSetChanged rebinds every row.
        playlistId = playlist.id;
        tracks.clear();
        tracks.addAll(playlist.tracks);
        trackList.getAdapter().notifyDataSetChanged();
    }

    void downloadTrack(AudioItem item) {
        // Before the service connects, a long press does nothing; downloadFile's result is not
        // used.
        if (cacheManager != null) {
            cacheManager.downloadFile(item.url);
        }
    }

    /**
     * Shows the progress dialog and looks the track up off the main thread.
     */
    void showTrackInfo(final AudioItem item) {
        // The progress dialog is shown before the thread starts; every presenter and the failure
        // reporter remove it.
        showDialog(3);
        // Created on the main thread through the overridable factory, so a subclass supplies its
        // own callback.
        final PlaylistCallbacks.TrackInfoCallback callback = trackInfoCallback(item);
        trackInfoLookup = new Thread(new Runnable() {
            @Override
            public void run() {
                lookUpTrack(item, callback);
            }
        });
        trackInfoLookup.start();
    }

    void lookUpTrack(AudioItem item, PlaylistCallbacks.TrackInfoCallback callback) {
        Playlist playlist = Audioplayer_1589781627_c4ffd6cc09_PlaylistManager.getLoadedPlaylist();
        // AudioItem defines no equals, so contains matches by identity and an item from an earlier
        // playlist fails with -3.
        if (playlist == null || !playlist.tracks.contains(item)) {
            // Example: with no playlist loaded this sends (playlistId, -1), and the failure toast
            // is then posted.
            callback.onStatus(playlist == null ? playlistId : playlist.id, playlist == null ? -1 : -3);
            handler.post(trackInfoFailed());
            return;
        }
        // The field is copied once, because the main thread may null it during the lookup.
        AudioCacheManager manager = cacheManager;
        // null when the service is not bound or the track is not downloaded, which leads to
        // noTrackDetails.
        String path = manager != null && manager.isDownloaded(item.url) ? manager.getFilePath(item.url) : null;
        // Runs on the lookup thread, so trackInfoReady runs there too.
        callback.onTrackInfo(new PlaylistResult(path));
    }

    /**
     * Reads the tags of the track's cached file and hands them to the details callback on the main
     * thread.
     */
    void trackInfoReady(AudioItem item, PlaylistResult result) {
        if (result.path == null) {
            handler.post(noTrackDetails(item));
            return;
        }
        final TrackDetails details = new TrackDetails();
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // A bad path makes setDataSource throw a RuntimeException, which the catch turns into
            // the failure report.
            retriever.setDataSource(result.path);
            details.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
            details.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
            details.genre = tag(retriever, MediaMetadataRetriever.METADATA_KEY_GENRE);
            details.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
        } catch (RuntimeException e) {
            handler.post(trackInfoFailed());
            return;
        } finally {
            // The retriever is released on both the success and the failure path.
            try {
                retriever.release();
            } catch (IOException e) {
                // Nothing more to free.
            }
        }
        // details is final, so the posted runnable hands the same object to the callback on the
        // main thread.
        final TrackDetailsCallback callback = trackDetailsCallback(item);
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onTrackDetails(details);
            }
        });
    }

    static String tag(MediaMetadataRetriever retriever, int key) {
        // null for a missing tag becomes "", so TrackDetails fields are never null here.
        String value = retriever.extractMetadata(key);
        return value != null ? value : "";
    }

    void stopTrackInfoLookup() {
        if (trackInfoLookup != null) {
            // Interrupting only sets the thread's flag; the reference stays until infoRetrieved
            // clears it.
            trackInfoLookup.interrupt();
        }
    }

    /** The info fields are set: dialog 2 shows them from now on. */
    void trackInfoDetected() {
        trackInfoText = trackInfoMessage();
        if (trackInfoDialog != null) {
            // onCreateDialog builds dialog 2 only the first time showDialog(2) runs and reuses it
            // after that, so the new text is pushed into the existing dialog here.
            trackInfoDialog.setMessage(trackInfoText);
        }
    }

    /** The lookup is over. */
    void infoRetrieved() {
        // Only the thread reference is cleared; the info fields keep their values.
        trackInfoLookup = null;
    }

    /**
     * A subclass replaces this message along with the fields it reads.
     */
    String trackInfoMessage() {
        return getString(R.string.track_info_message, trackTitle, trackArtist, trackAlbum, trackYear, trackUrl);
    }

    /**
     * These four factories are the hook through which a subclass swaps in its own presenters.
     */
    PlaylistCallbacks.TrackInfoCallback trackInfoCallback(AudioItem item) {
        return new Audioplayer_1589781627_c4ffd6cc09_TrackInfoForwarder(this, item);
    }

    TrackDetailsCallback trackDetailsCallback(AudioItem item) {
        return new Audioplayer_1589781627_c4ffd6cc09_TrackDetailsPresenter(this, item);
    }

    Runnable noTrackDetails(AudioItem item) {
        return new Audioplayer_1589781627_c4ffd6cc09_NoTrackDetailsPresenter(this, item);
    }

    Runnable trackInfoFailed() {
        return new Audioplayer_1589781627_c4ffd6cc09_TrackInfoFailureReporter(this);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Progress dialog shown while a lookup runs.
        if (id == 3) {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            return progress;
        }
        if (id == 2) {
            // Takes its message from trackInfoText as it is now and is kept so trackInfoDetected
            // can update it later.
            trackInfoDialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info)
                    .setMessage(trackInfoText)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
            return trackInfoDialog;
        }
        // Other ids go to the base Activity.
        return super.onCreateDialog(id);
    }

    /** One title a track; a tap shows its info, a long press downloads it. */
    class TrackAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            TextView view = new TextView(parent.getContext());
            view.setPadding(24, 24, 24, 24);
            return new RecyclerView.ViewHolder(view) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Listeners are set again on every bind, so a recycled view acts on its current item.
            final AudioItem item = tracks.get(position);
            ((TextView) holder.itemView).setText(item.title);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showTrackInfo(item);
                }
            });
            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    downloadTrack(item);
                    // Returning true consumes the long press, so no click follows it.
                    return true;
                }
            });
        }

        @Override
        public int getItemCount() {
            return tracks.size();
        }
    }
}
