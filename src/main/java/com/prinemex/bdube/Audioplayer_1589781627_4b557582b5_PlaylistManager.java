/*
 * Loads, expands and saves playlists on the IntentService worker thread, reporting each outcome as
 * a local broadcast and storing the latest status name in shared preferences. onHandleIntent
 * dispatches on the intent action: LOAD reads a PlaylistFile and checks its age, EXPAND builds a
 * larger playlist from four string-array resources through PlaylistExpander, and SAVE writes the
 * current playlist. The static currentPlaylist carries a loaded playlist into later EXPAND and
 * SAVE requests. CANCEL is handled in onStartCommand on the main thread, where it sets flags that
 * the worker checks after each long step. The static helpers read the stored status back so other
 * components can query progress.
 */
package com.prinemex.bdube;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.prinemex.bdube.Playlist.PlaylistExpander;
import com.prinemex.bdube.Playlist.PlaylistFile;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1589781627_4b557582b5_PlaylistManager extends IntentService {
	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because onHandleIntent writes it on the worker thread while onDestroy reads it on
	 * the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Replaced on every load or save; the main thread reaches the in-flight instance through this
	 * field to cancel it.
	 */
	private volatile PlaylistFile store;
	private volatile PlaylistExpander expander;
	
	/**
	 * Only ever set to true, so after one CANCEL this service instance reports later LOAD results
	 * and EXPAND requests as cancelled.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Static, so a loaded playlist outlives this service instance and is shared with
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	public Audioplayer_1589781627_4b557582b5_PlaylistManager() {
		super("Audioplayer_1589781627_4b557582b5_PlaylistManager");
	}
	
	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1589781627_4b557582b5_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 makes loadPlaylist accept a file of any age, whereas an intent without
		// this extra gets the one-day default.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// If we're not saving, and the load state is in load-in-progress 
		// then we should cancel it.
		if (status != PlaylistStatus.SAVING) {
			// While saving, the store is left alone so a write is not abandoned halfway.
			if (store != null) {
				if (store.isPending() || store.isRunning()) {
					store.state = PlaylistFile.LoadState.CANCELLED; // Cancel the load.
				}
			}
		}
		
		// If we're expanding then cancel things related to that.
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel(); // Cancel the expansion.
			}
		}
		
		super.onDestroy();
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			final String action = intent.getAction();
		
			// Cancel has to act here because onHandleIntent runs queued intents one at a time, so
			// a cancel would otherwise wait behind the very work it should stop.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (store != null) {
					store.state = PlaylistFile.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		
		// The CANCEL intent is still queued by super, and onHandleIntent simply returns when it
		// reaches it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Defaults to one day.
			long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
					86400000L);

			// A missing filename gives an error broadcast with no FILENAME extra, since
			// broadcastError skips a null file.
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);

			// Checked after the load returns because a cancel from the main thread can arrive
			// while the file is being read.
			if (cancelled || (store != null && store.isCancelled()) || (expander != null && expander.isCancelled())) {
				// If we have set a flag to indicate that the loading process was cancelled by the user
				// then we shouldn't try to either use the results or notify that the loading has completed.
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			// The status carried here is whatever loadPlaylist left: STALE, NOT_FOUND or
			// ERROR_LOADING.
			if (playlist == null) {
				Intent notLoadedBroadcast = new Intent();
				notLoadedBroadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
				notLoadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
				String statusString = status.name();
				notLoadedBroadcast.putExtra(EXTRA_STATUS, statusString);
				notLoadedBroadcast.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(notLoadedBroadcast);
				
				return;
			}

			Intent loadedBroadcast = new Intent();
			loadedBroadcast.setAction(ACTION_PLAYLIST_LOADED);
			loadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
			// Stored before the broadcast so receivers that call getCurrentPlaylist see the new
			// playlist.
			currentPlaylist = playlist;
			loadedBroadcast.putExtra(EXTRA_FILENAME, filename);
			loadedBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(loadedBroadcast);
			
			return;
		}
		
		if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist = currentPlaylist;
			
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			
			Playlist expandedPlaylist = null;
			
			// All four ids must be supplied; a missing one stays 0, which is not a valid resource
			// id, so getStringArray throws Resources.NotFoundException.
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			
			String filepath = intent.getStringExtra(EXTRA_FILENAME);
			// A null filepath passes this check, so with the flag set savePlaylist later rejects
			// it and broadcasts ERROR_SAVING.
			boolean saveAfterExpanding = !"".equals(filepath) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			// Captured up front so every error broadcast below can name the playlist that was
			// being expanded.
			String playlistId = playlist.id;
			
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
			} else {
				Resources res = getResources();
				if (res != null) {
					expander = new PlaylistExpander(playlist.id, playlist.name);
					
					String[] files = res.getStringArray(filesResId);
					String[] titles = res.getStringArray(titlesResId);
					String[] descriptions = res.getStringArray(descriptionsResId);
					String[] trackTypes = res.getStringArray(trackTypesResId);
					
					expander.baseUri = playlist.baseUri;
					expander.artworkUri = playlist.artworkUri;
					expander.author = playlist.author;
					expander.genre = playlist.genre;

					expandedPlaylist = expander.expand(
							files, 
							titles, 
							descriptions, 
							trackTypes).build();
				}
			}
			
			// Cancellation is tested first, so a cancelled expansion is reported as
			// CANCELLED_EXPANDING even when build returned a playlist.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
			} else if (expandedPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			} else {
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService is handed the playlist before the broadcast goes out.
				AudioService.onPlaylistExpanded(expandedPlaylist);
				
				Intent expandedBroadcast = new Intent();
				expandedBroadcast.setAction(ACTION_PLAYLIST_EXPANDED);
				expandedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
				currentPlaylist = expandedPlaylist;
				expandedBroadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
				broadcastManager.sendBroadcast(expandedBroadcast);
				// Saving runs after the EXPANDED broadcast, so the stored status then moves on to
				// SAVING and then SAVED or ERROR_SAVING.
				if (saveAfterExpanding) {
					savePlaylist(expandedPlaylist, filepath);

				}
				
			}
			return;
		}
		
		if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// Saves whatever currentPlaylist holds; if nothing has been loaded, savePlaylist
			// reports ERROR_SAVING.
			savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			return;
		}

		if (ACTION_CANCEL.equals(action)) {
			return;
		}
	}
	
	private void savePlaylist(Playlist playlist, String filepath) {
		if (playlist == null || filepath == null || "".equals(filepath)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filepath, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		// The store now holds the saving PlaylistFile, which onDestroy leaves running because
		// status is SAVING.
		store = new PlaylistFile(playlist);
		
		try {
			store.save(this, filepath);
			
		    setStatus(PlaylistStatus.SAVED);
		    broadcastSaved(filepath);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filepath, null);
		}
	}
	
	private Playlist loadPlaylist(String filepath, long maxAgeMilliSecs) {
		store = new PlaylistFile();
		Playlist playlist = null;
		
		try {
			// Taken before the load so the time spent reading the file does not count toward the
			// playlist's age.
			long timeNow = System.currentTimeMillis();
			
			store.load(this, filepath);
		    // If the load was cancelled or failed without throwing, playlist stays null and the
		    // status is left at LOADING.
		    if (!store.isCancelled() && !store.hasFailed()) {

		    	// For example, with the one-day default of 86400000 ms and a file stamped two
		    	// hours ago, the delta is 7200000, so the playlist is FRESH; a timestamp in the
		    	// future gives a negative delta, which is STALE unless maxAge is 0 or less.
		    	long timeDelta = timeNow - store.timestamp;
		    	
		    	// Time delta is ok.
		    	if (maxAgeMilliSecs <= 0 || (timeDelta >= 0 && timeDelta <= maxAgeMilliSecs)) {
		    		playlist = store.toPlaylist(Audioplayer_1589781627_4b557582b5_PlaylistManager.this);
		    		setStatus(PlaylistStatus.FRESH);
		    		AudioService.onPlaylistLoaded(playlist);
		    	} else {
		    		setStatus(PlaylistStatus.STALE);
		    	}
		    }
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return playlist;
	}
	
	/**
	 * Both copies are updated: the field feeds broadcasts in this instance and the preference
	 * feeds readStatus in other components.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus(PREF_STATUS, status);
	}
	
	private void putStatus(String prefKey, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(TAG, MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();

			if (edit != null)
			{
				edit.putString(prefKey, status.name());
				// commit writes synchronously, so the status is stored before any broadcast that
				// follows.
				edit.commit();
			}
		}
	}
	
	private void broadcastError(String file, String playlistId) {
		Intent errorBroadcast = new Intent();
		errorBroadcast.setAction(ACTION_ERROR);
		errorBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Reads the status field, so each caller calls setStatus before broadcastError.
		String statusString = status.name();
		errorBroadcast.putExtra(EXTRA_STATUS, statusString);
		if (file != null) {
			errorBroadcast.putExtra(EXTRA_FILENAME, file);
		}
		if (playlistId != null) {
			errorBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(errorBroadcast);
	}
	
	private void broadcastSaved(String file) {
		Intent savedBroadcast = new Intent();
		savedBroadcast.setAction(ACTION_PLAYLIST_SAVED);
		savedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		savedBroadcast.putExtra(EXTRA_FILENAME, file);
		broadcastManager.sendBroadcast(savedBroadcast);
	}
	
	// **** Static methods ****
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	public static String getActionPrefix() {
		return "com.example.player.Audioplayer_1589781627_4b557582b5.PlaylistManager.";
	}
	
	/**
	 * Returns UNKNOWN when no status was ever stored; a stored name that is not a PlaylistStatus
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper wrapper) {
		PlaylistStatus retVal = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = wrapper.getSharedPreferences(TAG, MODE_PRIVATE);

		if (prefs != null) {
			if (prefs.contains(PREF_STATUS)) {
				String statusString = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
				retVal = PlaylistStatus.valueOf(statusString);
			}
		}
		
		return retVal;
	}
	
	/**
	 * These checks see only what setStatus last persisted, not the live state of any running
	 * worker.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper wrapper) {
		boolean retVal = false;
		
		PlaylistStatus status = readStatus(wrapper);
		if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
			retVal = true;
		}
		
		return retVal;
	}

	static boolean isExpanding(final ContextWrapper wrapper) {
		boolean retVal = false;
		
		PlaylistStatus status = readStatus(wrapper);
		if (status == PlaylistStatus.EXPANDING) {
			retVal = true;
		}
		
		return retVal;
	}
	
	static boolean isSavingOrExpanding(final ContextWrapper wrapper) {
		boolean retVal = false;
		
		PlaylistStatus status = readStatus(wrapper);
		if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
			retVal = true;
		}
		
		return retVal;
	}
	
	// **** Constants ****
	private static final String TAG = "com.example.player.Audioplayer_1589781627_4b557582b5.PlaylistManager";
	/**
	 * Key of the status entry inside the preferences file named by TAG.
	 */
	private static final String PREF_STATUS = "STATUS";
	
	private static final String ACTION_LOAD = "com.example.player.Audioplayer_1589781627_4b557582b5.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.example.player.Audioplayer_1589781627_4b557582b5.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.example.player.Audioplayer_1589781627_4b557582b5.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.example.player.Audioplayer_1589781627_4b557582b5.PlaylistManager.action.CANCEL";
	
	/**
	 * Sent through LocalBroadcastManager, so only receivers registered in this process get them.
	 */
	private static final String ACTION_ERROR = "com.example.player.Audioplayer_1589781627_4b557582b5.PlaylistManager.broadcast.ERROR";
	private static final String ACTION_PLAYLIST_EXPANDED = "com.example.player.Audioplayer_1589781627_4b557582b5.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_LOADED = "com.example.player.Audioplayer_1589781627_4b557582b5.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_SAVED = "com.example.player.Audioplayer_1589781627_4b557582b5.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	private static final String ACTION_PLAYLIST_NOT_LOADED = "com.example.player.Audioplayer_1589781627_4b557582b5.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	
	/**
	 * Used on LOAD, EXPAND and SAVE requests and echoed back in loaded, not-loaded, saved and
	 * error broadcasts.
	 */
	private static final String EXTRA_FILENAME = "com.example.player.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = "com.example.player.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.example.player.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.example.player.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.example.player.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.example.player.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID = "com.example.player.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.example.player.PlaylistManager.extra.STATUS";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.example.player.PlaylistManager.extra.MAX_AGE_MILLISECS";
}
