/*
 * An IntentService that fetches one URL per intent into a file and reports DOWNLOADING, PROGRESS,
 * DOWNLOADED, CANCELLED or ERROR as local broadcasts whose action is PREFIX plus that name. Cancel
 * requests enter cancelledUris from onStartCommand on the main thread, and onHandleIntent consumes
 * them on the worker thread, which is why the set is concurrent. A cancel is checked before
 * connecting and after each read.
 */
package com.prinemex.bdube;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request at a time, and reports each step with a
 * local broadcast that carries the request's extras. CANCEL stops a queued or running download of
 * its URI.
 */
public class FileDownloader extends IntentService {

    private static final String PREFIX = "com.prinemex.bdube.FileDownloader.broadcast.";

    /**
     * URIs with a pending cancel. The first check that finds an entry removes it, so one cancel
     * stops at most one download.
     */
    private final Set<String> cancelledUris = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
    private LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set here, before any intent is handled, because error and broadcast depend on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread at once, so a download already queued or running sees it.
        if (intent != null && "com.prinemex.bdube.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            cancelledUris.add(intent.getStringExtra("com.prinemex.bdube.extra.FROM_URI"));
        }
        // Every intent, cancels included, is still queued for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        // Download requests carry no action, so any intent that has an action is handled as a
        // cancel.
        if (intent.getAction() != null) {
            // A CANCEL comes here after the downloads queued before it: what it cancels has ended.
            cancelledUris.remove(intent.getStringExtra("com.prinemex.bdube.extra.FROM_URI"));
            return;
        }
        String uri = intent.getStringExtra("com.prinemex.bdube.extra.FROM_URI");
        File file = new File(intent.getStringExtra("com.prinemex.bdube.extra.TO_PATH"));
        // The cancel arrived before this download started, so nothing is fetched and no file is
        // written.
        if (cancelledUris.remove(uri)) {
            broadcast("CANCELLED", intent);
            return;
        }
        broadcast("DOWNLOADING", intent);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            String accept = intent.getStringExtra("com.prinemex.bdube.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Any status outside 200 to 299 is an error; for example, a 404 becomes "HTTP 404"
            // followed by the server's message.
            if (code / 100 != 2) {
                error(intent, "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.prinemex.bdube.extra.UNACCEPTABLE_MIME_TYPES");
            // Only the media type is compared, trimmed and lowercased, so "text/html;
            // charset=utf-8" becomes "text/html". List entries must be lowercase to match.
            if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim().toLowerCase())) {
                error(intent, "Unacceptable content type " + type);
                return;
            }
            // This is -1 when the server sends no length, and TOTAL_BYTES is then left out of
            // progress broadcasts.
            long total = connection.getContentLength();
            long done = 0;
            byte[] buffer = new byte[16384];
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                for (int n; (n = in.read(buffer)) > 0; ) {
                    if (cancelledUris.remove(uri)) {
                        // The stream is closed before the delete so the partial file is no longer
                        // open; the close at the end of the try block then has no effect.
                        out.close();
                        file.delete();
                        broadcast("CANCELLED", intent);
                        return;
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    // A broadcast follows each chunk with the running count. A 40000-byte body
                    // read in full 16384-byte chunks gives 16384, 32768 and 40000, though reads
                    // may return fewer bytes.
                    Intent progress = broadcastIntent("PROGRESS", intent);
                    progress.putExtra("com.prinemex.bdube.extra.PROGRESS_BYTES", done);
                    if (total >= 0) {
                        progress.putExtra("com.prinemex.bdube.extra.TOTAL_BYTES", total);
                    }
                    broadcastManager.sendBroadcast(progress);
                }
            }
            broadcast("DOWNLOADED", intent);
        } catch (IOException e) {
            // The partial file is removed, and the exception text becomes the error message.
            file.delete();
            error(intent, e.toString());
        } finally {
            if (connection != null) {
                // Released on every path, including the early returns for HTTP and content-type
                // errors.
                connection.disconnect();
            }
        }
    }

    private void error(Intent source, String message) {
        Intent intent = broadcastIntent("ERROR", source);
        intent.putExtra("com.prinemex.bdube.extra.ERROR_MESSAGE", message);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcast(String name, Intent source) {
        broadcastManager.sendBroadcast(broadcastIntent(name, source));
    }

    /**
     * FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME, AUTOPLAY and AUTOPLAY_INTENT go out as they came in.
     */
    private static Intent broadcastIntent(String name, Intent source) {
        Intent intent = new Intent(PREFIX + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(source);
        return intent;
    }
}
