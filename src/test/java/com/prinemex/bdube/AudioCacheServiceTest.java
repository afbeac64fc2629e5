/*
 * Robolectric tests of the audio cache service through its bound manager, using AndroidHarness to
 * run services by hand, serve files over local HTTP and record local broadcasts. setUp builds the
 * harness and binds the manager. Each test then drives the manager or delivers intents, and checks
 * broadcasts, cache items and files. The tests cover download with autoplay, errors, cancel order,
 * delete, saving and loading index files, switching and merging them, status broadcasts and
 * eviction past capacity.
 */
package com.prinemex.bdube;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Prefix of the cache service's broadcast actions; setUp listens for eight of them.
     */
    private static final String P = "com.prinemex.bdube.AudioCache.broadcast.";
    private static final String EXTRA = "com.prinemex.bdube.extra.";

    private AndroidHarness android;
    private AudioCacheService service;
    private AudioCacheManager manager;

    @Before
    public void setUp() throws Exception {
        android = new AndroidHarness(P + "DOWNLOADED", P + "ALREADY_IN_CACHE", P + "ERROR", P + "DELETED",
                P + "SAVED", P + "LOADED", P + "STATUS_CHANGE", P + "DOWNLOADING");
        service = android.service(AudioCacheService.class);
        // The binder hands back the service itself, which the tests use as the manager.
        manager = ((ServiceBinder<AudioCacheService>) service.onBind(new Intent())).getService();
    }

    @After
    public void tearDown() {
        android.close();
    }

    private Intent command(String action) {
        return new Intent("com.prinemex.bdube.AudioCache.action." + action, null, android.app, AudioCacheService.class);
    }

    /**
     * Downloads through the manager and runs services until they finish, then returns the URL; the
     * assert checks only that the request was accepted.
     */
    private String downloaded(String name) {
        String url = android.url("/" + name);
        assertTrue(manager.downloadFile(url));
        android.runServices();
        return url;
    }

    @Test
    public void downloadIntentFetchesIntoCacheAndSendsAutoplay() throws Exception {
        String url = android.url("/song.mp3");
        PendingIntent autoplay = PendingIntent.getBroadcast(android.app, 0, new Intent("PLAY"), PendingIntent.FLAG_IMMUTABLE);
        android.deliver(command("DOWNLOAD").putExtra(EXTRA + "FROM_URI", url)
                .putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay));

        Intent done = android.last(P + "DOWNLOADED");
        String path = done.getStringExtra(EXTRA + "TO_PATH");
        assertEquals(url, done.getStringExtra(EXTRA + "FROM_URI"));
        assertArrayEquals(AndroidHarness.SONG, Files.readAllBytes(new File(path).toPath()));
        assertTrue(path.startsWith(manager.getCacheDirectory()));
        assertEquals(CacheItem.Status.DOWNLOADED, manager.getItem(url).status);
        // The first app-wide broadcast is the autoplay PendingIntent firing, separate from the
        // local broadcasts the harness records.
        assertEquals("PLAY", shadowOf(android.app).getBroadcastIntents().get(0).getAction());
        // The download ran in the foreground under the download notification, and the service left
        // the foreground when it finished.
        assertEquals(R.id.audio_download_notification, shadowOf(service).getLastForegroundNotificationId());
        // TOTAL_BYTES equals the body length because the server sends a Content-Length.
        assertEquals(AndroidHarness.SONG.length, android.last(AndroidHarness.PROGRESS).getLongExtra(EXTRA + "TOTAL_BYTES", 0));
        assertTrue(shadowOf(service).isForegroundStopped());

        // A second request for the same URL reports ALREADY_IN_CACHE with the same path and starts
        // no service.
        assertTrue(manager.downloadFile(url));
        android.runServices();
        assertEquals(path, android.last(P + "ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
        assertNull(shadowOf(android.app).getNextStartedService());
    }

    @Test
    public void downloadReportsHtmlHttpErrorsAndNoNetwork() {
        // The page is served with 200, but its text/html type makes the download an error.
        downloaded("page.html");
        assertEquals(CacheItem.Status.ERROR, manager.getItem(android.url("/page.html")).status);
        assertTrue(android.last(P + "ERROR").getStringExtra(EXTRA + "FILE").contains("text/html"));
        assertFalse(manager.isDownloaded(android.url("/page.html")));

        // "missing" ends in neither .mp3 nor .html, so the server answers 404.
        downloaded("missing");
        assertTrue(android.last(P + "ERROR").getStringExtra(EXTRA + "FILE").contains("404"));

        ConnectivityManager connectivity = (ConnectivityManager) android.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, downloadFile refuses and starts nothing.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertFalse(manager.downloadFile(android.url("/other.mp3")));
        assertNull(shadowOf(android.app).getNextStartedService());
    }

    @Test
    public void cancelStopsQueuedDownload() {
        String url = android.url("/song.mp3");
        manager.downloadFile(url);
        manager.cancelDownload(url);
        // Both starts are taken off the queue and handed over in one deliver call, so the cancel
        // reaches onStartCommand before the worker runs the download.
        Intent download = shadowOf(android.app).getNextStartedService();
        Intent cancel = shadowOf(android.app).getNextStartedService();
        android.deliver(download, cancel);

        assertEquals(CacheItem.Status.CANCELLED, manager.getItem(url).status);
        // The cancel took effect before connecting, so no file was ever created.
        assertFalse(new File(download.getStringExtra(EXTRA + "TO_PATH")).exists());
        assertNull(android.last(P + "DOWNLOADED"));

        // A cancel that comes after its download has ended leaves the next download of the URL alone.
        android.deliver(cancel, download);
        // The cancel intent was handled first and cleared its own entry, so this download
        // completes in full.
        assertNotNull(android.last(P + "DOWNLOADED"));
        assertEquals(AndroidHarness.SONG.length, new File(download.getStringExtra(EXTRA + "TO_PATH")).length());
    }

    @Test
    public void deleteIntentRemovesCachedFile() {
        String url = downloaded("song.mp3");
        String path = manager.getFilePath(url);
        // Offline: a local file is deleted all the same.
        shadowOf((ConnectivityManager) android.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        android.deliver(command("DELETE").putExtra(EXTRA + "FROM_URI", url));

        assertEquals(path, android.last(P + "DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(manager.isDownloaded(url));
    }

    @Test
    public void savesAndLoadsCacheFile() throws Exception {
        manager.changeCacheFile("first.cache");
        android.runServices();
        // No file yet: the load fails.
        assertNotNull(android.last(P + "ERROR"));

        String url = downloaded("song.mp3");
        // The saver has written the file; a change comes before its reply.
        android.service(AudioCacheService.class).onStartCommand(command("SAVE_CACHE"), 0, 0);
        AudioCacheSaver saver = android.service(AudioCacheSaver.class);
        saver.onStartCommand(shadowOf(android.app).getNextStartedService(), 0, 0);
        shadowOf(android.looperOf(saver)).idle();
        // Pauses a few milliseconds so the change is not made in the same millisecond as the save.
        Thread.sleep(5);
        manager.setItemProgressStatus("u", 40, CacheItem.Status.DOWNLOADING);
        android.runServices();
        assertEquals("first.cache", android.last(P + "SAVED").getStringExtra(EXTRA + "FILENAME"));
        android.broadcasts.clear();
        // The change made after the save counts as unsaved, so the first ONLY_IF_CHANGED save
        // writes and the second, with nothing new, does not.
        android.deliver(command("SAVE_CACHE").putExtra(EXTRA + "ONLY_IF_CHANGED", true));
        assertNotNull(android.last(P + "SAVED"));
        android.broadcasts.clear();
        android.deliver(command("SAVE_CACHE").putExtra(EXTRA + "ONLY_IF_CHANGED", true));
        assertNull(android.last(P + "SAVED"));

        // Another run of the app: the index comes back from the file alone.
        AudioCacheService.registerCacheMap("first.cache", null);
        // A fresh service instance is built on the next lookup.
        android.services.clear();
        // Here the service itself is used as the manager, without binding.
        manager = android.service(AudioCacheService.class);
        manager.changeCacheFile("first.cache");
        android.runServices();
        android.deliver(command("LOAD_CACHE"));
        assertEquals("first.cache", android.last(P + "LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(manager.isDownloaded(url));
        assertTrue(new File(manager.getFilePath(url)).exists());
        // Item u, changed after the first save, was written by the ONLY_IF_CHANGED save.
        assertTrue(manager.containsItem("u"));
    }

    @Test
    public void changeCacheFileSavesCurrentAndLoadsOther() {
        manager.changeCacheFile("a.cache");
        android.runServices();
        String url = downloaded("song.mp3");
        // Switching files saves a.cache first, then loads b.cache, which holds none of the old
        // items.
        manager.changeCacheFile("b.cache");
        android.runServices();

        assertEquals("a.cache", android.last(P + "SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(android.app.getFileStreamPath("a.cache").exists());
        assertFalse(manager.containsItem(url));

        // Switching back loads a.cache from disk again.
        manager.changeCacheFile("a.cache");
        android.runServices();
        assertTrue(manager.isDownloaded(url));
    }

    @Test
    public void mergeAndDeleteTakesInOtherFile() {
        manager.changeCacheFile("old.cache");
        android.runServices();
        String url = downloaded("song.mp3");
        manager.changeCacheFile("new.cache");
        android.runServices();
        // Drops the in-memory copy so the merge has to read old.cache from disk.
        AudioCacheService.registerCacheMap("old.cache", null);

        // The merged items join the current index, and both the old file and its registration are
        // removed.
        manager.mergeAndDelete("old.cache");
        android.runServices();

        assertEquals("old.cache", android.last(P + "LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(manager.isDownloaded(url));
        assertFalse(android.app.getFileStreamPath("old.cache").exists());
        assertNull(AudioCacheService.getCacheMap("old.cache"));
    }

    @Test
    public void downloadFinishedAfterSwitchIsRecordedInItsFile() throws Exception {
        manager.changeCacheFile("start.cache");
        android.runServices();
        String url = android.url("/song.mp3");
        manager.downloadFile(url);
        // The download is taken off the queue and held while the index switches to later.cache.
        Intent download = shadowOf(android.app).getNextStartedService();
        manager.changeCacheFile("later.cache");
        android.runServices();
        // With no map for start.cache in memory, the finished download must be recorded through
        // the file.
        AudioCacheService.registerCacheMap("start.cache", null);
        android.deliver(download);

        Intent done = android.last(P + "DOWNLOADED");
        assertEquals(url, done.getStringExtra(EXTRA + "FROM_URI"));
        // The current index, later.cache, gains nothing; the entry lands in start.cache, read back
        // through AudioCacheLoader.
        assertFalse(manager.containsItem(url));
        AudioCacheMap start = AudioCacheLoader.load(android.app, "start.cache");
        assertTrue(start.isDownloaded(url));
        assertEquals(done.getStringExtra(EXTRA + "TO_PATH"), start.getFilePath(url));
    }

    @Test
    public void boundManagerSetsItemsAndReportsEachChange() {
        manager.setItemProgressStatus("u", 40, CacheItem.Status.DOWNLOADING);
        android.runServices();
        assertEquals("DOWNLOADING", android.last(P + "STATUS_CHANGE").getStringExtra(EXTRA + "STATUS"));
        manager.setItemDownloaded("u", true);
        manager.setItemStatus("u", CacheItem.Status.DOWNLOADED);
        android.runServices();

        // This counts every recorded broadcast, not only STATUS_CHANGE, so any extra broadcast
        // from these calls fails the test.
        assertEquals(3, android.broadcasts.size());
        assertEquals("DOWNLOADED", android.last(P + "STATUS_CHANGE").getStringExtra(EXTRA + "STATUS"));
        assertEquals(40, manager.getItem("u").progress);
        assertTrue(manager.isDownloaded("u"));
        // An unknown key is absent, and its path is the empty string, not null.
        assertFalse(manager.containsItem("v"));
        assertEquals("", manager.getFilePath("v"));
    }

    @Test
    public void pastCapacityEldestEntryAndFileAreDropped() throws Exception {
        String url = downloaded("song.mp3");
        File file = new File(manager.getFilePath(url));
        // stuck is a directory with a child, so File.delete on it fails and eviction reports an
        // error.
        File stuck = new File(manager.getCacheDirectory(), "stuck");
        new File(stuck, "inside").mkdirs();
        manager.setItemDownloaded("stuck", true);
        service.getItem("stuck").filename = "stuck";
        // Adding getDefaultCacheSize more entries pushes the index past capacity by two, which
        // evicts the two oldest entries: the downloaded song, then stuck.
        for (int i = 0; i < AudioCacheService.getDefaultCacheSize(); i++) {
            manager.setItemStatus("item" + i, CacheItem.Status.READY);
        }
        android.runServices();

        // The song's entry and file are removed, with DELETED naming its URL. stuck's entry is
        // removed too, but its failed delete is reported as ERROR with the unable_to_delete_file
        // text.
        assertFalse(manager.containsItem(url));
        assertFalse(file.exists());
        assertEquals(url, android.last(P + "DELETED").getStringExtra(EXTRA + "FROM_URI"));
        assertFalse(manager.containsItem("stuck"));
        assertEquals(android.app.getString(R.string.unable_to_delete_file, stuck.getPath()),
                android.last(P + "ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
    }
}
