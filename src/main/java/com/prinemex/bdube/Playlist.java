/*
 * Holds a playlist's metadata and tracks, plus two jobs that produce one: PlaylistFile saves and
 * loads it as JSON in app-private storage, and PlaylistExpander builds one from parallel arrays.
 * Both share Job's state, which moves from PENDING to RUNNING and then to DONE or FAILED. Once
 * CANCELLED is set, start and done never overwrite it. Track loops check for a cancel between
 * tracks, so a cancel from another thread takes effect at the next track.
 */
package com.prinemex.bdube;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A named list of tracks with its metadata.
 */
public class Playlist {

    public String id = "";
    public String name = "";
    public String description = "";
    public String author = "";
    public String genre = "";
    public String copyright = "";
    public String baseUri = "";
    public String artworkUri = "";
    public final List<AudioItem> tracks = new ArrayList<>();

    /**
     * The state of a file or an expander; another thread may set CANCELLED at any time.
     */
    abstract static class Job {
        /**
         * Volatile, so a cancel written on one thread is seen by a loop checking isCancelled on
         * another.
         */
        volatile PlaylistFile.LoadState state = PlaylistFile.LoadState.PENDING;

        boolean isPending() {
            return state == PlaylistFile.LoadState.PENDING;
        }

        boolean isRunning() {
            return state == PlaylistFile.LoadState.RUNNING;
        }

        boolean isCancelled() {
            return state == PlaylistFile.LoadState.CANCELLED;
        }

        boolean hasFailed() {
            return state == PlaylistFile.LoadState.FAILED;
        }

        /** Starts a run, unless it was cancelled before: a cancelled run stays cancelled. */
        void start() {
            if (state != PlaylistFile.LoadState.CANCELLED) {
                state = PlaylistFile.LoadState.RUNNING;
            }
        }

        /** Ends a run as DONE, unless it was cancelled meanwhile. */
        void done() {
            if (state != PlaylistFile.LoadState.CANCELLED) {
                state = PlaylistFile.LoadState.DONE;
            }
        }
    }

    /**
     * A playlist stored as JSON, with the time it was written, in the app's files folder.
     */
    public static class PlaylistFile extends Job {

        public enum LoadState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * Milliseconds since the epoch, set by the last save or read back by load; 0 until either
         * runs.
         */
        long timestamp;
        private Playlist playlist;

        PlaylistFile() {
        }

        PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        void save(Context context, String name) throws IOException {
            // Because start leaves CANCELLED in place, a PlaylistFile cancelled earlier still
            // writes its file and ends CANCELLED rather than DONE.
            start();
            try (OutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE)) {
                JSONObject json = new JSONObject();
                JSONArray tracks = new JSONArray();
                // Requires a playlist, either from the constructor or from an earlier load.
                for (AudioItem item : playlist.tracks) {
                    tracks.put(new JSONObject().put("title", item.title).put("filename", item.filename)
                            .put("url", item.url).put("description", item.description).put("trackType", item.trackType));
                }
                // The same timestamp is stored both in the file and in this object.
                timestamp = System.currentTimeMillis();
                json.put("timestamp", timestamp).put("id", playlist.id).put("name", playlist.name)
                        .put("description", playlist.description).put("author", playlist.author)
                        .put("genre", playlist.genre).put("copyright", playlist.copyright)
                        .put("baseUri", playlist.baseUri).put("artworkUri", playlist.artworkUri).put("tracks", tracks);
                // Encoded as UTF-8, the charset load uses to decode it.
                out.write(json.toString().getBytes("UTF-8"));
                done();
            } catch (JSONException | IOException e) {
                state = LoadState.FAILED;
                // A JSONException is wrapped, so callers see only IOException, and the state is
                // FAILED in both cases.
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
        }

        /**
         * Throws FileNotFoundException when there is no such file, and an IOException with the state
         * FAILED for unreadable contents; a cancel stops the read between tracks.
         */
        void load(Context context, String name) throws IOException {
            start();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(name)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    bytes.write(buffer, 0, n);
                }
            } catch (IOException e) {
                // A missing or unreadable file also marks the job FAILED before the exception is
                // passed on.
                state = LoadState.FAILED;
                throw e;
            }
            try {
                // getString and getLong throw on a missing key, so a file that lacks, for example,
                // "genre" fails as a whole instead of defaulting to empty.
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                Playlist result = new Playlist();
                timestamp = json.getLong("timestamp");
                result.id = json.getString("id");
                result.name = json.getString("name");
                result.description = json.getString("description");
                result.author = json.getString("author");
                result.genre = json.getString("genre");
                result.copyright = json.getString("copyright");
                result.baseUri = json.getString("baseUri");
                result.artworkUri = json.getString("artworkUri");
                JSONArray tracks = json.getJSONArray("tracks");
                // If a cancel stops the loop midway, the tracks read so far still become the
                // playlist, and done leaves the state CANCELLED.
                for (int i = 0; i < tracks.length() && !isCancelled(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    AudioItem item = new AudioItem();
                    item.title = track.getString("title");
                    item.filename = track.getString("filename");
                    item.url = track.getString("url");
                    item.description = track.getString("description");
                    item.trackType = track.getString("trackType");
                    result.tracks.add(item);
                }
                // The held playlist is replaced only after parsing succeeds; on failure the
                // previous one stays.
                playlist = result;
                done();
            } catch (JSONException e) {
                state = LoadState.FAILED;
                throw new IOException(e);
            }
        }

        Playlist toPlaylist(Context context) {
            // context is not used. The result is the playlist passed in or the last one loaded,
            // and null if there was neither.
            return playlist;
        }
    }

    /**
     * Builds a new playlist from an id, a name, the metadata set on it and tracks from arrays.
     */
    public static class PlaylistExpander extends Job {

        /**
         * The caller sets these directly, and only build copies them into the playlist.
         */
        String description = "";
        String author = "";
        String genre = "";
        String copyright = "";
        String baseUri = "";
        String artworkUri = "";
        private final Playlist playlist = new Playlist();

        PlaylistExpander(String id, String name) {
            playlist.id = id;
            playlist.name = name;
        }

        /**
         * One track per file: url is baseUri then the file; a cancel stops between tracks.
         */
        PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            start();
            // The four arrays are parallel: each must be at least as long as files, or the loop
            // throws ArrayIndexOutOfBoundsException.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                AudioItem item = new AudioItem();
                item.filename = files[i];
                item.url = baseUri + files[i];
                item.title = titles[i];
                item.description = descriptions[i];
                item.trackType = trackTypes[i];
                // A second expand appends to the same tracks, which are never cleared.
                playlist.tracks.add(item);
            }
            done();
            // Returns this so expand and build can be chained.
            return this;
        }

        /** The new playlist, or null when cancelled. */
        Playlist build() {
            // A cancel at any point, even after expand has finished, makes build return null.
            if (isCancelled()) {
                return null;
            }
            playlist.description = description;
            playlist.author = author;
            playlist.genre = genre;
            playlist.copyright = copyright;
            playlist.baseUri = baseUri;
            playlist.artworkUri = artworkUri;
            return playlist;
        }

        void cancel() {
            // Set without any check, so a DONE or FAILED job also becomes CANCELLED.
            state = PlaylistFile.LoadState.CANCELLED;
        }
    }
}
