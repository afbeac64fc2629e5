/*
 * Prints what a user would see: the rows of the player screen, the file path after a long press on
 * the first row, the info dialogs for taps on the first two rows, then the rows and first dialog
 * of the second screen class. Tags for the first track are registered between the long press and
 * the taps, since the path only exists after the download and the dialogs read the tags on tap.
 * The second screen shares the harness, so its first track reuses the file and tags already
 * registered.
 */
package com.prinemex.bdube;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.media.MediaMetadataRetriever;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

/**
 * The start: launches the player screen under Robolectric as a user would and prints what it
 * shows. Android's part is played by AndroidHarness; the tracks come from its local HTTP server.
 * Run with: mvn -B -q test -Dtest=PlayerStart
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerStart {

    @Test
    public void start() throws Exception {
        AndroidHarness android = new AndroidHarness();
        android.givePlaylist("Sunrise", "Harbour", "Nightfall");
        Audioplayer_1589781627_c4ffd6cc09 screen = android.launch(Audioplayer_1589781627_c4ffd6cc09.class);
        printTracks(android, screen, "player screen");

        android.longPress(screen, 0);
        String path = screen.cacheManager.getFilePath(screen.tracks.get(0).url);
        System.out.println("== Long press on the first track: downloaded to " + path);
        // The device would read these tags from the file.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Coastal Choir");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tides");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_GENRE, "Choral");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_YEAR, "2004");
        // The first tap hits the downloaded, tagged track; the second hits one that was never
        // downloaded, so its fields print empty.
        for (int i = 0; i < 2; i++) {
            printTap(android, screen, i);
        }

        // The second launcher entry: the same tracks, its dialog with genre and file name.
        Audioplayer_1589781627_724540aeec fileInfoScreen = android.launch(Audioplayer_1589781627_724540aeec.class);
        printTracks(android, fileInfoScreen, "file info screen");
        printTap(android, fileInfoScreen, 0);
        android.close();
    }

    /**
     * Declared for the base screen class, yet it also takes Audioplayer_1589781627_724540aeec,
     * which is therefore assignable to it.
     */
    private static void printTracks(AndroidHarness android, Audioplayer_1589781627_c4ffd6cc09 screen, String name) {
        System.out.println("== The " + name + " (" + screen.getClass().getSimpleName() + ") shows:");
        // The row count comes from the list's adapter, so every track is printed, including rows
        // scrolled off screen.
        for (int i = 0; i < screen.trackList.getAdapter().getItemCount(); i++) {
            System.out.println("  " + ((TextView) android.track(screen, i)).getText());
        }
    }

    private static void printTap(AndroidHarness android, Audioplayer_1589781627_c4ffd6cc09 screen, int position) throws InterruptedException {
        android.tap(screen, position);
        // The tap just made is the one that showed the latest alert dialog, so its title and
        // message are read from there.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        System.out.println("== Tap on track " + (position + 1) + ": dialog \"" + shadowOf(dialog).getTitle() + "\"");
        // Continuation lines of the message are indented to line up with its first line.
        System.out.println("  " + shadowOf(dialog).getMessage().toString().replace("\n", "\n  "));
    }
}
