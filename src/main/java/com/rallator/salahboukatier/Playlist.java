package com.rallator.salahboukatier;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** A list of tracks in order; PlaylistLoader keeps it in a JSON file in the app's files dir. */
public class Playlist {
    public final String id;
    public final String name;
    public String title;
    public String author;
    public String description;
    public String artwork;
    public final List<AudioItem> tracks = new ArrayList<>();

    public Playlist(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * The state of a loader or an expander. It runs on a PlaylistManager's worker thread and may
     * be cancelled from the main thread, after which it keeps the CANCELLED state.
     */
    static class Task {
        public volatile PlaylistLoader.PlaylistLoaderState state = PlaylistLoader.PlaylistLoaderState.IDLE;

        final void moveTo(PlaylistLoader.PlaylistLoaderState next) {
            if (state != PlaylistLoader.PlaylistLoaderState.CANCELLED) {
                state = next;
            }
        }

        public final boolean isStarted() {
            return state == PlaylistLoader.PlaylistLoaderState.STARTED;
        }

        public final boolean isRunning() {
            return state == PlaylistLoader.PlaylistLoaderState.RUNNING;
        }

        public final boolean isStopped() {
            return state == PlaylistLoader.PlaylistLoaderState.STOPPED;
        }

        public final boolean isCancelled() {
            return state == PlaylistLoader.PlaylistLoaderState.CANCELLED;
        }
    }

    /** Reads a playlist from a private file (open, then read), or writes one. */
    public static class PlaylistLoader extends Task {
        public enum PlaylistLoaderState { IDLE, STARTED, RUNNING, STOPPED, CANCELLED }

        /** When the opened file was last modified, in milliseconds. */
        public long lastModified;
        private final Playlist playlist;
        private String fileName;

        public PlaylistLoader() {
            this(null);
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Opens the app's private file fileName: FileNotFoundException when there is none. */
        public void open(Context context, String fileName) throws FileNotFoundException {
            File file = context.getFileStreamPath(fileName);
            if (!file.isFile()) {
                throw new FileNotFoundException(file.getPath());
            }
            this.fileName = fileName;
            lastModified = file.lastModified();
            moveTo(PlaylistLoaderState.STARTED);
        }

        /** Reads the opened file; null when cancelled, IOException when it is not a playlist. */
        public Playlist read(Context context) throws IOException {
            moveTo(PlaylistLoaderState.RUNNING);
            String text = PrivateFiles.read(context, fileName);
            try {
                JSONObject json = new JSONObject(text);
                Playlist result = new Playlist(json.getString("id"), json.optString("name", null));
                result.title = json.optString("title", null);
                result.author = json.optString("author", null);
                result.description = json.optString("description", null);
                result.artwork = json.optString("artwork", null);
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    if (isCancelled()) {
                        return null;
                    }
                    JSONObject track = tracks.getJSONObject(i);
                    result.tracks.add(new AudioItem(track.getString("fileName"), track.optString("title", null),
                            track.optString("description", null), track.optString("trackType", null)));
                }
                moveTo(PlaylistLoaderState.STOPPED);
                return result;
            } catch (JSONException e) {
                throw new IOException(fileName + " is not a playlist", e);
            }
        }

        /** Writes the playlist given to the constructor to the app's private file fileName. */
        public void write(Context context, String fileName) throws IOException {
            moveTo(PlaylistLoaderState.RUNNING);
            JSONObject json = new JSONObject();
            try {
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.tracks) {
                    tracks.put(new JSONObject().put("fileName", item.fileName).put("title", item.title)
                            .put("description", item.description).put("trackType", item.trackType));
                }
                json.put("id", playlist.id).put("name", playlist.name).put("title", playlist.title)
                        .put("author", playlist.author).put("description", playlist.description)
                        .put("artwork", playlist.artwork).put("tracks", tracks);
            } catch (JSONException e) {
                throw new IOException(e);
            }
            PrivateFiles.write(context, fileName, json.toString());
            moveTo(PlaylistLoaderState.STOPPED);
        }
    }

    /** Builds a new playlist of the given id and name from the track data of parallel arrays. */
    public static class PlaylistExpander extends Task {
        public String title;
        public String author;
        public String description;
        public String artwork;
        private final Playlist playlist;

        public PlaylistExpander(String id, String name) {
            playlist = new Playlist(id, name);
            moveTo(PlaylistLoader.PlaylistLoaderState.STARTED);
        }

        /** Adds one track per entry of the arrays, stopping when cancelled. */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            moveTo(PlaylistLoader.PlaylistLoaderState.RUNNING);
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                playlist.tracks.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            moveTo(PlaylistLoader.PlaylistLoaderState.STOPPED);
            return this;
        }

        public Playlist build() {
            playlist.title = title;
            playlist.author = author;
            playlist.description = description;
            playlist.artwork = artwork;
            return playlist;
        }

        public void cancel() {
            state = PlaylistLoader.PlaylistLoaderState.CANCELLED;
        }
    }
}
