/*
 * Tests the three playlist manager services by delivering intents through AndroidHarness and
 * reading the last broadcast recorded for each result action. Every action is a manager prefix
 * followed by "action." or "broadcast." and a name, and results arrive as string extras under a
 * per-manager extra prefix. seed() gives a playlist with metadata but no tracks; EXPAND fills in
 * three tracks from resource arrays and, with the save flag, writes them to a file that LOAD then
 * reads back. Results also land in static state (AudioService.playlists and each manager's loaded
 * or current playlist), which tests set or clear before each step that depends on it.
 */
package com.prinemex.bdube;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Service;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * The class of the manager tested most, used as the component of explicit intents.
     */
    private static final Class<Audioplayer_1589781627_c4ffd6cc09_PlaylistManager> C4 = Audioplayer_1589781627_c4ffd6cc09_PlaylistManager.class;
    /**
     * Extra prefix shared by the c4ffd6cc09 and 724540aeec managers; the 4b557582b5 manager uses a
     * different one.
     */
    private static final String EXTRA = "com.prinemex.bdube.PlaylistManager.extra.";
    private static final String P724 = Audioplayer_1589781627_724540aeec_PlaylistManager.getActionPrefix();
    private static final String P4B = Audioplayer_1589781627_4b557582b5_PlaylistManager.getActionPrefix();
    /**
     * Result names; each is turned into a broadcast action for all three managers.
     */
    private static final String[] RESULTS = {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"};

    private AndroidHarness android;

    @Before
    public void setUp() throws Exception {
        // Five names times three managers gives fifteen actions, laid out per name as c4ffd6cc09,
        // 724540aeec, 4b557582b5 at indices 3i, 3i+1 and 3i+2.
        String[] actions = new String[RESULTS.length * 3];
        for (int i = 0; i < RESULTS.length; i++) {
            actions[3 * i] = Audioplayer_1589781627_c4ffd6cc09_PlaylistManager.getPackagePrefix() + "broadcast." + RESULTS[i];
            actions[3 * i + 1] = P724 + "broadcast." + RESULTS[i];
            actions[3 * i + 2] = P4B + "broadcast." + RESULTS[i];
        }
        // Every result action is handed to the harness so that last() can return the latest
        // broadcast of each one.
        android = new AndroidHarness(actions);
    }

    @After
    public void tearDown() {
        android.close();
    }

    /**
     * Metadata only, with no tracks, so expanding is what adds them; track URLs are baseUri
     * followed by each resource file name. It is package-private so PlayerScreenTest can load the
     * same playlist.
     */
    static Playlist seed() {
        Playlist playlist = new Playlist();
        playlist.id = "mine";
        playlist.name = "My list";
        playlist.description = "Tracks of mine";
        playlist.genre = "Ambient";
        playlist.baseUri = "http://host/base/";
        playlist.artworkUri = "http://host/art.png";
        return playlist;
    }

    private Intent c4(String action) {
        // An explicit intent: the action names the operation, and the component routes it to the
        // c4ffd6cc09 manager.
        return new Intent(Audioplayer_1589781627_c4ffd6cc09_PlaylistManager.getPackagePrefix() + "action." + action, null, android.app, C4);
    }

    private Intent expand(Intent intent, String extra, String file) {
        // The four resource arrays are read side by side, one track per index, and the save flag
        // makes a single EXPAND delivery also broadcast PLAYLIST_SAVED.
        return intent.putExtra(extra + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(extra + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(extra + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(extra + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
                .putExtra(extra + "FILENAME", file).putExtra(extra + "SAVE_AFTER_EXPANDING", true);
    }

    private String result(String prefix, String name, String extra) {
        // Reads one string extra from the latest broadcast of the named result for the given
        // manager prefix.
        return android.last(prefix + "broadcast." + name).getStringExtra(extra);
    }

    private String c4Result(String name, String extra) {
        return result(Audioplayer_1589781627_c4ffd6cc09_PlaylistManager.getPackagePrefix(), name, EXTRA + extra);
    }

    @Test
    public void expandsSavesAndLoadsThePlaylist() {
        // No file has been written yet, so loading reports NOT_FOUND rather than an error.
        android.deliver(Audioplayer_1589781627_c4ffd6cc09_PlaylistManager.createLoadIntent(android.app, "c4.json"));
        assertEquals("NOT_FOUND", c4Result("PLAYLIST_NOT_LOADED", "STATUS"));

        // Expanding needs a loaded playlist to expand; the result is registered in
        // AudioService.playlists under the playlist's id.
        Audioplayer_1589781627_c4ffd6cc09_PlaylistManager.setLoadedPlaylist(seed());
        android.deliver(expand(c4("EXPAND"), EXTRA, "c4.json"));
        assertEquals("mine", c4Result("PLAYLIST_EXPANDED", "PLAYLIST_ID"));
        assertEquals(3, AudioService.playlists.get("mine").tracks.size());
        assertEquals("c4.json", c4Result("PLAYLIST_SAVED", "FILENAME"));
        assertEquals(PlaylistStatus.SAVED, Audioplayer_1589781627_c4ffd6cc09_PlaylistManager.readStatus(android.app));

        // Clearing the in-memory playlist makes the load read the saved file; the loaded object is
        // the same one registered in AudioService.playlists.
        Audioplayer_1589781627_c4ffd6cc09_PlaylistManager.setLoadedPlaylist(null);
        android.deliver(Audioplayer_1589781627_c4ffd6cc09_PlaylistManager.createLoadIntent(android.app, "c4.json"));
        assertEquals("mine", c4Result("PLAYLIST_LOADED", "PLAYLIST_ID"));
        Playlist loaded = Audioplayer_1589781627_c4ffd6cc09_PlaylistManager.getLoadedPlaylist();
        assertSame(loaded, AudioService.playlists.get("mine"));
        assertEquals("My list", loaded.name);
        assertEquals("Ambient", loaded.genre);
        assertEquals(3, loaded.tracks.size());
        AudioItem rain = loaded.tracks.get(1);
        assertEquals("Rain", rain.title);
        // After a round trip the track's filename holds the full track URL, not the bare resource
        // entry.
        assertEquals("https://audio.example.com/sampler/rain.ogg", rain.filename);
        assertEquals("Field recording", rain.description);
        assertEquals("ambient", rain.trackType);
        assertEquals(PlaylistStatus.FRESH, Audioplayer_1589781627_c4ffd6cc09_PlaylistManager.readStatus(android.app));
        assertFalse(Audioplayer_1589781627_c4ffd6cc09_PlaylistManager.isLoading(android.app));
    }

    @Test
    public void reportsStaleEmptyNameAndMissingPlaylist() throws Exception {
        Audioplayer_1589781627_c4ffd6cc09_PlaylistManager.setLoadedPlaylist(seed());
        android.deliver(c4("SAVE").putExtra(EXTRA + "FILENAME", "old.json"));
        assertEquals("old.json", c4Result("PLAYLIST_SAVED", "FILENAME"));
        // Sleeping 20 ms makes the file older than the 10 ms maximum age sent below, so the load
        // reports STALE.
        Thread.sleep(20);
        android.deliver(c4("LOAD").putExtra(EXTRA + "FILENAME", "old.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L));
        assertEquals("STALE", c4Result("PLAYLIST_NOT_LOADED", "STATUS"));

        // An empty file name is reported on the ERROR broadcast, unlike the unreadable file later,
        // which comes on PLAYLIST_NOT_LOADED.
        android.deliver(c4("LOAD").putExtra(EXTRA + "FILENAME", ""));
        assertEquals("ERROR_LOADING", c4Result("ERROR", "STATUS"));

        // With no loaded playlist, both save and expand fail, and no file is left behind.
        Audioplayer_1589781627_c4ffd6cc09_PlaylistManager.setLoadedPlaylist(null);
        android.deliver(c4("SAVE").putExtra(EXTRA + "FILENAME", "none.json"));
        assertEquals("ERROR_SAVING", c4Result("ERROR", "STATUS"));
        android.deliver(expand(c4("EXPAND"), EXTRA, "none.json"));
        assertEquals("ERROR_EXPANDING", c4Result("ERROR", "STATUS"));
        assertFalse(android.app.getFileStreamPath("none.json").exists());
    }

    @Test
    public void unreadableFileReportsErrorLoading() throws Exception {
        // Mode 0 writes a private file in the app's file directory, where the managers look for
        // it.
        try (FileOutputStream out = android.app.openFileOutput("bad.json", 0)) {
            out.write("not json".getBytes());
        }
        android.deliver(Audioplayer_1589781627_c4ffd6cc09_PlaylistManager.createLoadIntent(android.app, "bad.json"));

        assertEquals("ERROR_LOADING", c4Result("PLAYLIST_NOT_LOADED", "STATUS"));
        // After a failed load, all three busy flags read false again.
        assertFalse(Audioplayer_1589781627_c4ffd6cc09_PlaylistManager.isLoading(android.app));
        assertFalse(Audioplayer_1589781627_c4ffd6cc09_PlaylistManager.isSaving(android.app));
        assertFalse(Audioplayer_1589781627_c4ffd6cc09_PlaylistManager.isExpanding(android.app));

        android.deliver(new Intent(P724 + "action.LOAD", null, android.app, Audioplayer_1589781627_724540aeec_PlaylistManager.class).putExtra(EXTRA + "FILENAME", "bad.json"));
        assertEquals("ERROR_LOADING", result(P724, "PLAYLIST_NOT_LOADED", EXTRA + "STATUS"));
        // The 4b557582b5 manager reads and writes its extras under its own prefix, so both the
        // request and the result use it.
        android.deliver(new Intent(P4B + "action.LOAD", null, android.app, Audioplayer_1589781627_4b557582b5_PlaylistManager.class).putExtra("com.example.player.PlaylistManager.extra.FILENAME", "bad.json"));
        assertEquals("ERROR_LOADING", result(P4B, "PLAYLIST_NOT_LOADED", "com.example.player.PlaylistManager.extra.STATUS"));
    }

    @Test
    public void cancelStopsLoadingAndExpanding() {
        // LOAD and CANCEL are delivered together, and the load ends in CANCELLED_LOADING on the
        // ERROR broadcast.
        android.deliver(Audioplayer_1589781627_c4ffd6cc09_PlaylistManager.createLoadIntent(android.app, "c4.json"), c4("CANCEL"));
        assertEquals("CANCELLED_LOADING", c4Result("ERROR", "STATUS"));

        Audioplayer_1589781627_c4ffd6cc09_PlaylistManager.setLoadedPlaylist(seed());
        // Emptying the recorded broadcasts makes index 0 the first broadcast of the cancelled
        // expand.
        android.broadcasts.clear();
        android.deliver(expand(c4("EXPAND"), EXTRA, "c4.json"), c4("CANCEL"));
        assertEquals("CANCELLED_EXPANDING", android.broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
        // A cancelled expand never broadcasts PLAYLIST_EXPANDED.
        assertNull(android.last(Audioplayer_1589781627_c4ffd6cc09_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED));
    }

    @Test
    public void expanderAndFileCancelledBeforeTheyRunStayCancelled() throws Exception {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("mine", "My list");
        expander.cancel();
        String[] files = {"a.mp3"};
        // The same one-entry array serves all four parallel inputs; cancelling before expand makes
        // build() return null.
        assertNull(expander.expand(files, files, files, files).build());

        // A real file is saved first so that load has something to read; a file already in the
        // CANCELLED state still reports cancelled after loading.
        new Playlist.PlaylistFile(seed()).save(android.app, "c4.json");
        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.state = Playlist.PlaylistFile.LoadState.CANCELLED;
        file.load(android.app, "c4.json");
        assertTrue(file.isCancelled());
    }

    /**
     * Clears the shared registry, expands and saves list.json, loads it back, then runs LOAD with
     * CANCEL to check cancellation. The returned playlist comes from the successful load, before
     * the cancelled run. The caller must set the manager's current playlist first, since expanding
     * works from it.
     */
    private Playlist roundTrip(Class<? extends Service> manager, String prefix, String extra) {
        AudioService.playlists.clear();
        android.deliver(expand(new Intent(prefix + "action.EXPAND", null, android.app, manager), extra, "list.json"));
        assertEquals("list.json", result(prefix, "PLAYLIST_SAVED", extra + "FILENAME"));
        assertEquals(3, AudioService.playlists.get("mine").tracks.size());
        Intent load = new Intent(prefix + "action.LOAD", null, android.app, manager).putExtra(extra + "FILENAME", "list.json");
        android.deliver(load);
        assertEquals("mine", result(prefix, "PLAYLIST_LOADED", extra + "PLAYLIST_ID"));
        Playlist loaded = AudioService.playlists.get("mine");
        // Reuses the same LOAD intent, now delivered together with CANCEL.
        android.deliver(load, new Intent(prefix + "action.CANCEL", null, android.app, manager));
        assertEquals("CANCELLED_LOADING", result(prefix, "ERROR", extra + "STATUS"));
        return loaded;
    }

    @Test
    public void otherManagersExpandSaveAndLoad() {
        // The resource file names give the expected track URLs once appended to seed()'s baseUri.
        String[] files = android.app.getResources().getStringArray(R.array.playlist_files);
        Audioplayer_1589781627_724540aeec_PlaylistManager.setCurrentPlaylist(seed());
        Playlist loaded = roundTrip(Audioplayer_1589781627_724540aeec_PlaylistManager.class, P724, EXTRA);
        assertSame(loaded, Audioplayer_1589781627_724540aeec_PlaylistManager.getCurrentPlaylist());
        assertEquals("http://host/base/" + files[2], loaded.tracks.get(2).url);
        assertEquals("http://host/art.png", loaded.artworkUri);
        assertFalse(Audioplayer_1589781627_724540aeec_PlaylistManager.isLoadingOrExpanding(android.app));

        Audioplayer_1589781627_4b557582b5_PlaylistManager.setCurrentPlaylist(seed());
        loaded = roundTrip(Audioplayer_1589781627_4b557582b5_PlaylistManager.class, P4B, "com.example.player.PlaylistManager.extra.");
        assertSame(loaded, Audioplayer_1589781627_4b557582b5_PlaylistManager.getCurrentPlaylist());
        assertEquals("http://host/base/" + files[0], loaded.tracks.get(0).url);
        assertEquals("Ambient", loaded.genre);
        assertFalse(Audioplayer_1589781627_4b557582b5_PlaylistManager.isSavingOrExpanding(android.app));
    }
}
