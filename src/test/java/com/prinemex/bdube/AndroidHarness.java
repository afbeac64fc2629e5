/*
 * A test fixture that resets app statics, records chosen local broadcasts, serves files over local
 * HTTP and drives services by hand. Each service class gets one instance, kept in services.
 * IntentService loopers are paused, so intents queue until deliver idles them, which lets a test
 * hand over a download and a cancel together. runServices drains the started-service queue through
 * deliver, which calls runServices again, so follow-on starts keep running until none remain.
 * Callers must call close to stop the server.
 */
package com.prinemex.bdube;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Plays Android's part, which Robolectric leaves out: each service the app starts runs in a real
 * instance of its class, kept until it stops itself, local broadcasts are delivered, and a small HTTP server on 127.0.0.1
 * serves /song.mp3 (audio), /page.html (HTML) and nothing else (404).
 */
class AndroidHarness {

    /**
     * Body served for every .mp3 path; its 40000-byte length is what TOTAL_BYTES and file sizes
     * are checked against.
     */
    static final byte[] SONG = new byte[40000];
    static final String PROGRESS = "com.prinemex.bdube.FileDownloader.broadcast.PROGRESS";

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * One live instance per service class; deliver removes an entry when its service stops itself.
     */
    final Map<Class<?>, Service> services = new HashMap<>();
    /**
     * Every matching broadcast in delivery order; last searches it from the end.
     */
    final List<Intent> broadcasts = new ArrayList<>();
    HttpServer server;
    int startId;

    AndroidHarness(String... actions) throws Exception {
        // AsyncTask background work runs inline on the calling thread instead of on a pool.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Statics outlive a test in Robolectric; each test starts the app afresh.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        AudioService.playlists.clear();
        // PROGRESS is always listened to, in addition to the actions passed in.
        IntentFilter filter = new IntentFilter(PROGRESS);
        for (String action : actions) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // Port 0 lets the system pick a free port, which url reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Routing is by suffix only: a path ending in .mp3 gets the song, one ending in .html
            // gets the page with 200, and any other path gets the same HTML body with 404.
            byte[] body = path.endsWith(".mp3") ? SONG : "<html></html>".getBytes();
            exchange.getResponseHeaders().add("Content-Type", path.endsWith(".mp3") ? "audio/mpeg" : "text/html; charset=utf-8");
            exchange.sendResponseHeaders(path.endsWith(".mp3") || path.endsWith(".html") ? 200 : 404, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** One instance a class; an IntentService's worker runs only when the harness idles it. */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> cls) {
        return (T) services.computeIfAbsent(cls, c -> {
            Service service = Robolectric.buildService((Class<T>) c).create().get();
            if (service instanceof IntentService) {
                // Pausing the worker looper lets onStartCommand queue several intents, which then
                // run in order when the looper is idled.
                shadowOf(looperOf((IntentService) service)).pause();
            }
            return service;
        });
    }

    Looper looperOf(IntentService service) {
        return ReflectionHelpers.getField(service, "mServiceLooper");
    }

    /** Starts every service the app asked for, until none is left, and delivers what they broadcast. */
    void runServices() {
        // The main looper is idled first, so posted work that starts services runs before the
        // queue is read.
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            // Robolectric records a bind as a start too; a bound service runs no command for it.
            if (intent.getAction() != null || !intent.getComponent().getClassName().equals(AudioCacheService.class.getName())) {
                deliver(intent);
            }
        }
    }

    /** Hands the intents to their service before its worker runs any of them. */
    void deliver(Intent... intents) {
        Service service = null;
        for (Intent intent : intents) {
            try {
                // The service is looked up for each intent, but only the last intent's service has
                // its worker idled below, so one call should target one service.
                service = service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class));
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            service.onStartCommand(intent, 0, ++startId);
        }
        if (service instanceof IntentService) {
            shadowOf(looperOf((IntentService) service)).idle();
            // As on Android, a service that stopped itself is destroyed; the next start makes another.
            if (shadowOf(service).isStoppedBySelf()) {
                service.onDestroy();
                services.remove(service.getClass());
            }
        }
        // Any starts the service made while its worker ran are handled by this recursive call.
        runServices();
    }

    /** Writes the screen's playlist file, its tracks served here. */
    void givePlaylist(String... titles) throws IOException {
        Playlist playlist = new Playlist();
        playlist.id = "mine";
        for (String title : titles) {
            AudioItem item = new AudioItem();
            item.title = title;
            // The file name is the lowercased title plus .mp3, so "Song" becomes song.mp3, which
            // the server answers with audio.
            item.filename = title.toLowerCase() + ".mp3";
            item.url = url("/" + item.filename);
            playlist.tracks.add(item);
        }
        new Playlist.PlaylistFile(playlist).save(app, Audioplayer_1589781627_c4ffd6cc09.PLAYLIST_FILE);
    }

    /** Starts a screen as the launcher does, the cache service bound to it. */
    <T extends Audioplayer_1589781627_c4ffd6cc09> T launch(Class<T> screen) {
        AudioCacheService cache = service(AudioCacheService.class);
        // Binding to AudioCacheService now returns this instance's binder, so the screen and the
        // test share one service.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class), cache.onBind(null));
        T activity = Robolectric.buildActivity(screen).setup().get();
        runServices();
        // Advances the main looper by one second so delayed posts made during startup run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return activity;
    }

    View track(Audioplayer_1589781627_c4ffd6cc09 screen, int position) {
        // The list must be laid out: a position with no bound view holder throws
        // NullPointerException.
        return screen.trackList.findViewHolderForAdapterPosition(position).itemView;
    }

    void longPress(Audioplayer_1589781627_c4ffd6cc09 screen, int position) {
        track(screen, position).performLongClick();
        runServices();
    }

    /** Taps a track and waits for its info lookup. */
    void tap(Audioplayer_1589781627_c4ffd6cc09 screen, int position) throws InterruptedException {
        track(screen, position).performClick();
        // Waits for trackInfoLookup to end, then idles the main looper so whatever it posted there
        // runs.
        screen.trackInfoLookup.join();
        shadowOf(Looper.getMainLooper()).idle();
    }

    Intent last(String action) {
        for (int i = broadcasts.size() - 1; i >= 0; i--) {
            // Searched newest first, so the most recent broadcast of that action is returned; null
            // if there is none.
            if (broadcasts.get(i).getAction().equals(action)) {
                return broadcasts.get(i);
            }
        }
        return null;
    }

    void close() {
        server.stop(0);
    }
}
