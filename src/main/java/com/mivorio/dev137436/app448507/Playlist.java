/*
 * Keeps one screen's tracks and chooses the next to play, and converts them between three forms:
 * resource arrays (PlaylistBuilder), an expanded copy with each playlist link fetched and replaced
 * by its streams (Builder), and JSON in an app file (FileData with the Playlist(FileData)
 * constructor). currentIndex names a track in listing order and position its place in the play
 * order, which playOrder() rebuilds on every call from seed. Builder and FileData keep a volatile
 * state that another thread may set to CANCELLED, and their last step keeps that cancellation
 * instead of their own result.
 */
package com.mivorio.dev137436.app448507;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * The tracks of one screen, the current one, and the order and repeat rule that choose the next.
 * Two copies of the same list share an id, which matches() compares.
 */
public class Playlist {

    public enum PlaylistOrder { SEQUENTIAL, SHUFFLE }

    /**
     * Read by advance() and previous(): ONE_TRACK only changes what a completed track does, and
     * only ALL_TRACKS lets previous() wrap from the first place to the last.
     */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum PlaylistSource { AUTOMATIC }

    public enum AdvanceReason { MANUAL, COMPLETED }

    /**
     * Whether the screen's tracks hold a playlist link, read once from the resources.
     */
    private static Boolean expandable;

    /**
     * The only key matches() compares; PlaylistBuilder copies it from name, Builder from its own
     * id.
     */
    String id;
    String title;
    String name;
    String path;
    /**
     * Empty rather than null by default, and JSON reading keeps that default when the key is
     * missing.
     */
    String folder = "";
    String className;
    String description;
    String artwork;
    String link;
    String author;
    PlaylistSource source;
    PlaylistOrder order = PlaylistOrder.SEQUENTIAL;
    RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * Fixed per instance so every playOrder() call shuffles alike; FileData does not save it, so a
     * reloaded list gets a new random seed.
     */
    long seed = new Random().nextLong();
    /**
     * Where the current track stands in the play order.
     */
    int position;
    final List<AudioItem> items = new ArrayList<AudioItem>();
    AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;
    /**
     * Index into items in listing order, 0 by default; getCurrentIndex() reports -1 instead while
     * items is empty.
     */
    private int currentIndex;

    Playlist() {
    }

    /**
     * Rebuilds a list from what FileData read.
     */
    public Playlist(FileData data, Context context) {
        // Missing id, title, name, className and description become null; a missing items array,
        // uri or mediaType, or any other JSON error becomes IllegalArgumentException, as does an
        // unknown mediaType name through valueOf. data must hold parsed JSON.
        try {
            JSONObject json = data.json;
            id = json.optString("id", null);
            title = json.optString("title", null);
            name = json.optString("name", null);
            folder = json.optString("folder", "");
            className = json.optString("className", null);
            description = json.optString("description", null);
            JSONArray tracks = json.getJSONArray("items");
            for (int i = 0; i < tracks.length(); i++) {
                JSONObject t = tracks.getJSONObject(i);
                // mediaType is matched by exact enum name, the form FileData writes with name().
                AudioItem item = new AudioItem(t.getString("uri"), t.optString("title", null), t.optString("description", null), AudioItem.MediaType.valueOf(t.getString("mediaType")));
                item.artist = t.optString("artist", null);
                item.album = t.optString("album", null);
                item.year = t.optString("year", null);
                items.add(item);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Scans the resource track types once and caches the answer in a static field; true when at
     * least one type is a playlist link, and clearCache() forces a new scan.
     */
    public static boolean isExpandable(Context context) {
        if (expandable == null) {
            boolean found = false;
            for (String type : context.getResources().getStringArray(R.array.Radio88683_track_types)) {
                found |= AudioItem.MediaType.of(type).isPlaylistLink();
            }
            expandable = found;
        }
        return expandable;
    }

    public static void clearCache() {
        expandable = null;
    }

    public int size() {
        return items.size();
    }

    /**
     * Identity by id alone: a list with a null id matches nothing, not even itself, and equal ids
     * match whatever the tracks are.
     */
    public boolean matches(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    public boolean hasItem(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return hasItem(index) ? items.get(index) : null;
    }

    public String getItemUri(int index) {
        return hasItem(index) ? items.get(index).uri : null;
    }

    /**
     * Gives -1 while the list is empty, so isCurrentIndex() is then false for every index.
     */
    public int getCurrentIndex() {
        return items.isEmpty() ? -1 : currentIndex;
    }

    public boolean isCurrentIndex(int index) {
        return index == getCurrentIndex();
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * An index outside the list is ignored. Otherwise position is found in the play order, e.g.
     * shuffled order [2, 0, 1] and index 0 give position 1.
     */
    public void setCurrentIndex(int index) {
        if (hasItem(index)) {
            currentIndex = index;
            position = playOrder().indexOf(index);
        }
    }

    /**
     * The indexes in the order they play: as listed, or shuffled by seed.
     */
    private List<Integer> playOrder() {
        List<Integer> order = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        if (this.order == PlaylistOrder.SHUFFLE) {
            // A new Random with the same seed gives the same permutation for the same size, so
            // repeated calls agree; a change in size can give an unrelated order.
            Collections.shuffle(order, new Random(seed));
        }
        return order;
    }

    /**
     * Steps back one place in play order; before the first place it wraps to the last under
     * ALL_TRACKS and otherwise stays on the first, e.g. place 0 of three with repeat OFF gives -1,
     * then 0. A currentIndex missing from the order gives -2 and the same clamp. An empty list is
     * left untouched.
     */
    public void previous() {
        List<Integer> order = playOrder();
        if (!order.isEmpty()) {
            position = order.indexOf(currentIndex) - 1;
            if (position < 0) {
                position = repeatMode == RepeatMode.ALL_TRACKS ? order.size() - 1 : 0;
            }
            currentIndex = order.get(position);
        }
    }

    /**
     * Moves to the next track. A completed track repeats under ONE_TRACK; the end of the list
     * wraps except after a completed track with repeat OFF, which gives false.
     */
    public boolean advance(AdvanceReason reason) {
        List<Integer> order = playOrder();
        if (order.isEmpty()) {
            return false;
        }
        // Index and position stay as they are, so the same track plays again.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK) {
            return true;
        }
        // E.g. sequential three tracks at index 2 give next 3, which wraps to 0 unless the track
        // completed under repeat OFF; a currentIndex missing from the order gives 0.
        int next = order.indexOf(currentIndex) + 1;
        if (next >= order.size()) {
            // A MANUAL skip wraps even under repeat OFF.
            if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.OFF) {
                return false;
            }
            next = 0;
        }
        position = next;
        currentIndex = order.get(next);
        return true;
    }

    /**
     * Every array must have an entry at i, or this throws ArrayIndexOutOfBoundsException.
     */
    private static void addItem(List<AudioItem> items, String[] files, String[] titles, String[] descriptions, String[] types, int i) {
        items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.MediaType.of(types[i])));
    }

    /**
     * Builds the screen's list straight from its resource arrays.
     */
    public static class PlaylistBuilder {
        String name;
        PlaylistSource source;
        PlaylistOrder order = PlaylistOrder.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        String className;
        private final List<AudioItem> items = new ArrayList<AudioItem>();

        public PlaylistBuilder(Context context) {
        }

        /**
         * The four resource arrays are parallel and indexed by files; each call appends, so a
         * second call duplicates the tracks, and playlist links are kept unexpanded.
         */
        public PlaylistBuilder loadTracks(Context context) {
            Resources res = context.getResources();
            String[] files = res.getStringArray(R.array.Radio88683_track_files);
            String[] titles = res.getStringArray(R.array.Radio88683_track_titles);
            String[] descriptions = res.getStringArray(R.array.Radio88683_track_descriptions);
            String[] types = res.getStringArray(R.array.Radio88683_track_types);
            for (int i = 0; i < files.length; i++) {
                addItem(items, files, titles, descriptions, types, i);
            }
            return this;
        }

        /**
         * The builder's tracks are copied into a new list; seed, folder and the current track take
         * their defaults.
         */
        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = name;
            playlist.name = name;
            playlist.source = source;
            playlist.order = order;
            playlist.repeatMode = repeatMode;
            playlist.className = className;
            playlist.items.addAll(items);
            return playlist;
        }
    }

    /**
     * Builds the expanded copy of a list: each playlist link is fetched and replaced by the
     * streams it lists. It can be cancelled between entries.
     */
    public static class Builder {
        public enum State { PENDING, RUNNING, FINISHED, CANCELLED }

        /**
         * volatile so a cancel() from another thread is seen by the loop in addTracks.
         */
        volatile State state = State.PENDING;
        String description;
        String artwork;
        String link;
        String author;
        private final String id;
        private final String title;
        private final List<AudioItem> items = new ArrayList<AudioItem>();

        public Builder(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * Parallel-array contract as in addItem. A cancel stops the loop before the next entry,
         * not during a fetch, and entries already added stay.
         */
        public Builder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            if (state == State.PENDING) {
                state = State.RUNNING;
            }
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                if (!AudioItem.MediaType.of(types[i]).isPlaylistLink()) {
                    addItem(items, files, titles, descriptions, types, i);
                    continue;
                }
                try {
                    // A name is keyed by its .pls entry number N, or by "#" and the position of the
                    // .m3u URL that follows its #EXTINF line.
                    List<String> streams = new ArrayList<String>();
                    List<String> keys = new ArrayList<String>();
                    Map<String, String> names = new HashMap<String, String>();
                    for (String line : HttpHelper.readText(files[i]).split("\\r?\\n")) {
                        line = line.trim();
                        int eq = line.indexOf('=');
                        if (line.regionMatches(true, 0, "File", 0, 4) && eq > 0) {
                            keys.add(line.substring(4, eq).trim());
                            streams.add(line.substring(eq + 1).trim());
                        }
                        else if (line.regionMatches(true, 0, "Title", 0, 5) && eq > 0) {
                            // Title2=Jazz stores Jazz under key 2, matching File2 in whatever
                            // order the lines come.
                            names.put(line.substring(5, eq).trim(), line.substring(eq + 1).trim());
                        }
                        else if (line.startsWith("#EXTINF")) {
                            // Keyed by the count of streams so far, which is the index the next
                            // URL line gets; the name is everything after the first comma, or the
                            // whole line when there is none.
                            names.put("#" + streams.size(), line.substring(line.indexOf(',') + 1).trim());
                        }
                        else if (!line.startsWith("#") && line.contains("://")) {
                            keys.add("#" + streams.size());
                            streams.add(line);
                        }
                    }
                    for (int s = 0; s < streams.size(); s++) {
                        String name = names.get(keys.get(s));
                        // Expanded entries are always STREAM and take the link's description, and
                        // its title when they have no name of their own.
                        items.add(new AudioItem(streams.get(s), name != null && name.length() > 0 ? name : titles[i], descriptions[i], AudioItem.MediaType.STREAM));
                    }
                } catch (IOException e) {
                    // A link that can't be fetched is left out; the others still count.
                    e.printStackTrace();
                }
            }
            return this;
        }

        /**
         * A cancelled build still returns the partial list; the kept CANCELLED state is how a
         * caller tells it from a finished one.
         */
        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.name = id;
            playlist.title = title;
            playlist.description = description;
            playlist.artwork = artwork;
            playlist.link = link;
            playlist.author = author;
            playlist.items.addAll(items);
            if (state != State.CANCELLED) {
                state = State.FINISHED;
            }
            return playlist;
        }

        public void cancel() {
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }
    }

    /**
     * A playlist as JSON text with the time it was written.
     */
    public static class FileData {
        public enum State { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        volatile State state = State.PENDING;
        long timestamp;
        /**
         * Set by the Playlist constructor or by parsing in read(); Playlist(FileData) reads it
         * directly.
         */
        private JSONObject json;

        public FileData() {
        }

        /**
         * Seed, order, repeat mode, current track, path, artwork, link and author are not written,
         * so a reloaded list starts with their defaults; org.json's put leaves out null values,
         * which the reader's defaults restore.
         */
        public FileData(Playlist playlist) {
            try {
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title).put("description", item.description)
                        .put("mediaType", item.mediaType.name()).put("artist", item.artist).put("album", item.album).put("year", item.year));
                }
                json = new JSONObject().put("id", playlist.id).put("title", playlist.title).put("name", playlist.name)
                    .put("folder", playlist.folder).put("className", playlist.className).put("description", playlist.description)
                    .put("items", tracks);
            } catch (JSONException e) {
                throw new IllegalArgumentException(e);
            }
        }

        /**
         * True when the file operation was cancelled.
         */
        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * Stamps the time into the JSON itself on each call; the text goes out as UTF-8 with
         * nothing around it, and read() parses the whole file as this one object.
         */
        public void write(DataOutputStream out) throws IOException {
            timestamp = System.currentTimeMillis();
            try {
                json.put("timestamp", timestamp);
            } catch (JSONException e) {
                throw new IOException(e);
            }
            out.write(json.toString().getBytes("UTF-8"));
        }

        /**
         * Reads the named app file; a missing one throws FileNotFoundException, text that is not
         * a saved playlist leaves the state FAILED.
         */
        public void read(Context context, String name) throws IOException {
            state = State.RUNNING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // try-with-resources closes the file even when copying fails; an IOException there
            // propagates and leaves the state RUNNING.
            try (InputStream in = context.openFileInput(name)) {
                HttpHelper.copy(in, bytes);
            }
            State result;
            try {
                json = new JSONObject(bytes.toString("UTF-8"));
                // A file without a numeric timestamp or an items array counts as invalid and ends
                // FAILED.
                timestamp = json.getLong("timestamp");
                json.getJSONArray("items");
                result = State.FINISHED;
            } catch (JSONException e) {
                result = State.FAILED;
            }
            // A cancel made during the read wins over the parse result.
            if (state != State.CANCELLED) {
                state = result;
            }
        }
    }
}
