/*
 * Loads a saved audio cache map from the app's private files and reports the outcome by local
 * broadcast. The work runs on the IntentService worker thread. onHandleIntent first checks that
 * the file exists, then reads it through the static load, which AudioCacheUpdater also calls. It
 * registers the map with AudioCacheService under the same file name. The outcome is the action
 * suffix, and the request's MERGE_AND_DELETE flag is passed back unchanged, or false when it is
 * absent.
 */
package com.prinemex.bdube;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads the app's file FILENAME into a map, registers it under that name and broadcasts LOADED,
 * FILE_NOT_FOUND or ERROR, each echoing FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.prinemex.bdube.extra.FILENAME");
        String result = "LOADED";
        // A missing file is reported without trying to read it, which keeps FILE_NOT_FOUND apart
        // from ERROR.
        if (!getFileStreamPath(filename).exists()) {
            result = "FILE_NOT_FOUND";
        } else {
            try {
                // Registration happens only after a full read, so a failed read leaves the
                // registry unchanged and yields ERROR.
                AudioCacheService.registerCacheMap(filename, load(this, filename));
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        Intent out = new Intent("com.prinemex.bdube.AudioCacheLoader.broadcast." + result);
        out.addCategory(Intent.CATEGORY_DEFAULT);
        out.putExtra("com.prinemex.bdube.extra.FILENAME", filename);
        out.putExtra("com.prinemex.bdube.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.prinemex.bdube.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(out);
    }

    static AudioCacheMap load(Context context, String filename) throws IOException {
        File file = context.getFileStreamPath(filename);
        // try-with-resources closes the stream chain even when readFrom throws; the IOException
        // goes to the caller.
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
            return AudioCacheMap.readFrom(in);
        }
    }
}
