/*
 * Robolectric tests of the player screens, driven through AndroidHarness: each test launches a
 * screen, reads its track rows, long-presses a row to download the track, then taps a row to get
 * an info dialog built from the file's tags. The loaded playlist is static state in
 * Audioplayer_1589781627_c4ffd6cc09_PlaylistManager, so it is cleared before every test and at
 * chosen points inside tests. Tags must be registered after the long press, because the file path
 * only comes from the screen's cacheManager once the track's URL is known.
 */
package com.prinemex.bdube;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.GridLayoutManager;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class PlayerScreenTest {

    private AndroidHarness android;

    @Before
    public void setUp() throws Exception {
        android = new AndroidHarness();
        // Clearing the static playlist keeps one test's playlist out of the next, so each launch
        // must read the saved file or seed a new one.
        Audioplayer_1589781627_c4ffd6cc09_PlaylistManager.setLoadedPlaylist(null);
    }

    @After
    public void tearDown() {
        android.close();
    }

    private String title(Audioplayer_1589781627_c4ffd6cc09 screen, int position) {
        // The harness returns the view bound to the given row; on these screens that view is a
        // TextView holding the track title.
        return ((TextView) android.track(screen, position)).getText().toString();
    }

    private String dialogMessage() {
        // Reads the message of the most recently shown dialog, so it must be called right after
        // the tap whose dialog is wanted.
        return shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
    }

    private String downloadWithTags(Audioplayer_1589781627_c4ffd6cc09 screen, int position) {
        android.longPress(screen, position);
        // The path is derived from the track URL by the same cacheManager the screen uses, so the
        // tags below attach to the file the screen later reads.
        String path = screen.cacheManager.getFilePath(screen.tracks.get(position).url);
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ALBUM, "First");
        // Genre is registered for every track, but only Audioplayer_1589781627_724540aeec puts it
        // in its dialog.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_GENRE, "Folk");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        return path;
    }

    @Test
    public void firstStartSeedsExpandsAndSavesPlaylistThenLaterStartsLoadIt() {
        // No saved file and no loaded playlist exist here, so this launch seeds the playlist,
        // expands it to at least three rows and writes PLAYLIST_FILE.
        Audioplayer_1589781627_c4ffd6cc09 screen = android.launch(Audioplayer_1589781627_c4ffd6cc09.class);
        assertEquals("Morning", title(screen, 0));
        assertEquals("Evening", title(screen, 2));
        assertEquals("https://audio.example.com/sampler/evening.mp3", screen.tracks.get(2).url);
        assertEquals(1, ((GridLayoutManager) screen.trackList.getLayoutManager()).getSpanCount());
        assertTrue(android.app.getFileStreamPath(Audioplayer_1589781627_c4ffd6cc09.PLAYLIST_FILE).exists());

        // With the in-memory playlist cleared, the second launch can only get its rows from the
        // file the first launch saved, and the status then reads FRESH.
        Audioplayer_1589781627_c4ffd6cc09_PlaylistManager.setLoadedPlaylist(null);
        screen = android.launch(Audioplayer_1589781627_c4ffd6cc09.class);
        assertEquals("Rain", title(screen, 1));
        assertEquals(PlaylistStatus.FRESH, Audioplayer_1589781627_c4ffd6cc09_PlaylistManager.readStatus(android.app));
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void tabletShowsMoreColumns() {
        Audioplayer_1589781627_c4ffd6cc09 screen = android.launch(Audioplayer_1589781627_c4ffd6cc09.class);
        assertEquals(2, ((GridLayoutManager) screen.trackList.getLayoutManager()).getSpanCount());
    }

    @Test
    public void longPressDownloadsAndTapShowsTrackInfo() throws Exception {
        android.givePlaylist("Dawn", "Dusk");
        Audioplayer_1589781627_c4ffd6cc09 screen = android.launch(Audioplayer_1589781627_c4ffd6cc09.class);
        String path = downloadWithTags(screen, 0);
        assertTrue(screen.cacheManager.isDownloaded(android.url("/dawn.mp3")));
        // The downloaded file sits under the cache directory reported by the same cacheManager.
        assertTrue(path.startsWith(screen.cacheManager.getCacheDirectory()));

        android.tap(screen, 0);
        assertTrue(screen.trackInfoAvailable);
        // This screen lists title, artist, album, year and URL in that order; the registered genre
        // does not appear.
        assertEquals("Title: Dawn\nArtist: The Band\nAlbum: First\nYear: 1999\nURL: " + android.url("/dawn.mp3"), dialogMessage());
        assertNull(shadowOf(screen).getDialogById(3));
        assertTrue(shadowOf(screen).getDialogById(2).isShowing());

        android.tap(screen, 1);
        // The second track was never downloaded and has no tags, yet every label is still printed
        // with an empty value.
        assertEquals("Title: Dusk\nArtist: \nAlbum: \nYear: \nURL: " + android.url("/dusk.mp3"), dialogMessage());
    }

    @Test
    public void failedLookupsShowError() throws Exception {
        android.givePlaylist("Dawn", "Dusk");
        Audioplayer_1589781627_c4ffd6cc09 screen = android.launch(Audioplayer_1589781627_c4ffd6cc09.class);
        String path = downloadWithTags(screen, 0);
        // Registering an exception for the same data source makes the tag lookup throw, so the tap
        // shows a toast instead of any dialog.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(path), new IllegalArgumentException("unreadable"));
        android.tap(screen, 0);
        assertEquals(android.app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen).getDialogById(3));
        assertNull(shadowOf(screen).getDialogById(2));

        // With a loaded playlist in place, tapping a row records that playlist's id in
        // lastPlaylistId.
        Audioplayer_1589781627_c4ffd6cc09_PlaylistManager.setLoadedPlaylist(PlaylistManagerTest.seed());
        android.tap(screen, 1);
        assertEquals("mine", screen.lastPlaylistId);

        // Even with lastPlaylistId reset and no loaded playlist, the next tap still sets it to
        // "mine".
        screen.lastPlaylistId = null;
        Audioplayer_1589781627_c4ffd6cc09_PlaylistManager.setLoadedPlaylist(null);
        android.tap(screen, 1);
        assertEquals("mine", screen.lastPlaylistId);
        // Three toasts across the three taps, and no info was ever made available.
        assertEquals(3, ShadowToast.shownToastCount());
        assertFalse(screen.trackInfoAvailable);
    }

    @Test
    public void otherScreenShowsGenreAndFileName() throws Exception {
        android.givePlaylist("Dawn");
        // The second screen class is launched with the same one-track playlist and the same
        // download steps.
        Audioplayer_1589781627_724540aeec screen = android.launch(Audioplayer_1589781627_724540aeec.class);
        downloadWithTags(screen, 0);
        android.tap(screen, 0);
        assertTrue(screen.showingTrackInfo);
        // This screen replaces year and URL with genre and the file's name, taken from the end of
        // the track URL.
        assertEquals("Title: Dawn\nArtist: The Band\nAlbum: First\nGenre: Folk\nFile: dawn.mp3", dialogMessage());
    }
}
