/*
 * Holds a playlist's tracks and playback place in plain fields, which the two subclasses fill in
 * different ways. PlaylistStore reads or writes the whole object as one JSON document and tracks
 * its progress in a volatile state, so a CANCELLED set on another thread stops a load between
 * tracks. PlaylistExpander appends tracks from parallel arrays. Unless it is cancelled, its build
 * returns a separate Playlist copied from it, so later changes to the expander do not reach the
 * built one.
 */
package com.brivoro.LaguPopulerDMASIVOffline;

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
 * A named list of tracks with the player's place in it. A PlaylistStore loads and saves one as
 * JSON in the app's private files; a PlaylistExpander builds one from arrays of track fields.
 */
public class Playlist {
    public String id;
    public String name;
    public int currentTrack;
    public long currentPosition;
    public boolean shuffle;
    public boolean repeat;
    public final List<Track> tracks = new ArrayList<>();

    public static final class Track {
        public final String file;
        public final String title;
        public final String description;
        public final String type;

        Track(String file, String title, String description, String type) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.type = type;
        }
    }

    private Playlist(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * Copies the fields, and the track references into this object's own list. Track fields are
     * final, so two copies can share Track objects while adding or removing tracks independently.
     */
    private Playlist(Playlist playlist) {
        this(playlist.id, playlist.name);
        this.currentTrack = playlist.currentTrack;
        this.currentPosition = playlist.currentPosition;
        this.shuffle = playlist.shuffle;
        this.repeat = playlist.repeat;
        this.tracks.addAll(playlist.tracks);
    }

    /**
     * The playlist that the store has loaded.
     */
    Playlist(PlaylistStore store, Context context) {
        this(store);
    }

    public static class PlaylistStore extends Playlist {
        public enum StoreState { PENDING, RUNNING, DONE, CANCELLED, FAILED }

        volatile StoreState state = StoreState.PENDING;
        /**
         * When the file was last written, in wall-clock milliseconds.
         */
        long timestamp;

        public PlaylistStore() {
            super((String) null, null);
        }

        public PlaylistStore(Playlist playlist) {
            super(playlist);
        }

        boolean isCancelled() {
            return this.state == StoreState.CANCELLED;
        }

        /**
         * Throws FileNotFoundException when there is no such file; content that is not a playlist
         * leaves the store FAILED.
         */
        void load(Context context, String filename) throws IOException {
            this.state = StoreState.RUNNING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(filename)) {
                byte[] buffer = new byte[4096];
                for (int count; (count = in.read(buffer)) > 0; ) {
                    bytes.write(buffer, 0, count);
                }
            }
            // The timestamp is taken only after the read succeeded. A missing file throws from
            // openFileInput before this point, leaving the timestamp unchanged.
            this.timestamp = context.getFileStreamPath(filename).lastModified();
            try {
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                this.id = json.getString("id");
                this.name = json.getString("name");
                this.currentTrack = json.getInt("currentTrack");
                this.currentPosition = json.getLong("currentPosition");
                this.shuffle = json.getBoolean("shuffle");
                this.repeat = json.getBoolean("repeat");
                JSONArray array = json.getJSONArray("tracks");
                // Tracks are appended to the existing list, and cancellation is checked before
                // each track, so a cancel midway keeps the tracks read so far.
                for (int i = 0; i < array.length() && !isCancelled(); i++) {
                    JSONObject track = array.getJSONObject(i);
                    this.tracks.add(new Track(track.getString("file"), track.getString("title"), track.getString("description"), track.getString("type")));
                }
                // Only a load that is still RUNNING becomes DONE, so a cancelled load stays
                // CANCELLED.
                if (this.state == StoreState.RUNNING) {
                    this.state = StoreState.DONE;
                }
            } catch (JSONException e) {
                this.state = StoreState.FAILED;
            }
        }

        void save(Context context, String filename) throws IOException {
            this.state = StoreState.RUNNING;
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                JSONArray array = new JSONArray();
                for (Track track : this.tracks) {
                    array.put(new JSONObject().put("file", track.file).put("title", track.title).put("description", track.description).put("type", track.type));
                }
                JSONObject json = new JSONObject().put("id", this.id).put("name", this.name).put("currentTrack", this.currentTrack)
                        .put("currentPosition", this.currentPosition).put("shuffle", this.shuffle).put("repeat", this.repeat).put("tracks", array);
                out.write(json.toString().getBytes("UTF-8"));
            } catch (JSONException e) {
                this.state = StoreState.FAILED;
                // Unlike load, save reports bad content by throwing: it records FAILED, then wraps
                // the error as an IOException.
                throw new IOException(e);
            }
            // This runs after try-with-resources has closed the stream, so the modification time
            // is that of the finished file.
            this.timestamp = context.getFileStreamPath(filename).lastModified();
            this.state = StoreState.DONE;
        }
    }

    public static class PlaylistExpander extends Playlist {
        public enum ExpanderState { PENDING, RUNNING, DONE, CANCELLED }

        volatile ExpanderState state = ExpanderState.PENDING;

        public PlaylistExpander(String id, String name) {
            super(id, name);
        }

        /**
         * Adds a track for each file, with the title, description and type at the same index.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Only PENDING moves to RUNNING, so a CANCELLED or DONE expander keeps its state.
            if (this.state == ExpanderState.PENDING) {
                this.state = ExpanderState.RUNNING;
            }
            // The files array sets the count, so each other array must be at least as long or the
            // index throws ArrayIndexOutOfBoundsException. With 3 files and 2 titles, the third
            // track throws after two have been added.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                this.tracks.add(new Track(files[i], titles[i], descriptions[i], types[i]));
            }
            return this;
        }

        /**
         * Returns null once cancelled.
         */
        public Playlist build() {
            if (isCancelled()) {
                return null;
            }
            this.state = ExpanderState.DONE;
            // This is a copy with its own track list, so tracks added to the expander later are
            // not in the returned playlist.
            return new Playlist(this);
        }

        public void cancel() {
            this.state = ExpanderState.CANCELLED;
        }

        public boolean isCancelled() {
            return this.state == ExpanderState.CANCELLED;
        }
    }
}
