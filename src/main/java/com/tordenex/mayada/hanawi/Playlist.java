package com.tordenex.mayada.hanawi;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A list of tracks with a current position, its play order and its shuffle and repeat modes.
 */
public class Playlist {

    enum ExpandMode { AUTOMATIC }

    enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /**
     * Why the playlist moves on: the next button, or the end of the current track.
     */
    enum AdvanceReason { MANUAL, TRACK_COMPLETED }

    /**
     * The assets folder that holds the bundled tracks.
     */
    static final String AUDIO_FOLDER = "audio";

    String id;
    Builder.Source source;
    int options;
    String properties;
    int flags;
    String attributes;
    String ownerName;
    ExpandMode expandMode;
    String audioFolder = AUDIO_FOLDER;
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    RepeatMode repeatMode = RepeatMode.OFF;
    /** Index of the current item in items; -1 for none. */
    int position = -1;
    List<AudioItem> items = new ArrayList<>();
    /** The shuffled play order: indexes into items, as many as there are items. */
    List<Integer> shuffledItems;
    AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    private Playlist() {
    }

    /**
     * Makes the playlist that the store has loaded.
     */
    Playlist(Store store, Context context) {
        Playlist loaded = store.playlist;
        id = loaded.id;
        source = loaded.source;
        options = loaded.options;
        properties = loaded.properties;
        flags = loaded.flags;
        attributes = loaded.attributes;
        ownerName = loaded.ownerName;
        expandMode = loaded.expandMode;
        audioFolder = loaded.audioFolder;
        shuffleMode = loaded.shuffleMode;
        repeatMode = loaded.repeatMode;
        position = loaded.position;
        items = loaded.items;
        shuffledItems = loaded.shuffledItems;
    }

    private static Playlist fromJson(JSONObject json) throws JSONException {
        Playlist p = new Playlist();
        p.id = json.optString("id", null);
        p.source = json.has("source") ? Builder.Source.valueOf(json.getString("source")) : null;
        p.options = json.optInt("options");
        p.properties = json.optString("properties", null);
        p.flags = json.optInt("flags");
        p.attributes = json.optString("attributes", null);
        p.ownerName = json.optString("ownerName", null);
        p.expandMode = json.has("expandMode") ? ExpandMode.valueOf(json.getString("expandMode")) : null;
        p.audioFolder = json.optString("audioFolder", AUDIO_FOLDER);
        p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
        p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
        p.position = json.optInt("position", -1);
        JSONArray array = json.getJSONArray("items");
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.getJSONObject(i);
            AudioItem item = new AudioItem(o.optString("uri", null), o.optString("title", null),
                    o.optString("description", null), o.optString("type", null));
            item.album = o.optString("album", null);
            item.artist = o.optString("artist", null);
            item.year = o.optString("year", null);
            p.items.add(item);
        }
        if (json.has("shuffledItems")) {
            array = json.getJSONArray("shuffledItems");
            p.shuffledItems = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                p.shuffledItems.add(array.getInt(i));
            }
        }
        return p;
    }

    private JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", id);
        json.put("source", source != null ? source.name() : null);
        json.put("options", options);
        json.put("properties", properties);
        json.put("flags", flags);
        json.put("attributes", attributes);
        json.put("ownerName", ownerName);
        json.put("expandMode", expandMode != null ? expandMode.name() : null);
        json.put("audioFolder", audioFolder);
        json.put("shuffleMode", shuffleMode.name());
        json.put("repeatMode", repeatMode.name());
        json.put("position", position);
        JSONArray array = new JSONArray();
        for (AudioItem item : items) {
            array.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                    .put("description", item.description).put("type", item.type)
                    .put("album", item.album).put("artist", item.artist).put("year", item.year));
        }
        json.put("items", array);
        if (shuffledItems != null) {
            json.put("shuffledItems", new JSONArray(shuffledItems));
        }
        return json;
    }

    /**
     * Whether the activity's saved playlist file, named after the activity class, exists.
     */
    static boolean hasSavedPlaylist(Context context) {
        return context.getFileStreamPath(context.getClass().getSimpleName() + "_playlist.json")
                .exists();
    }

    /**
     * Nothing needs preparing before two playlists are compared: they are compared field by field.
     */
    static void prepareUpdate() {
    }

    int size() {
        return items != null ? items.size() : 0;
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    int getCurrentIndex() {
        return isValidIndex(position) ? position : -1;
    }

    void setCurrentIndex(int index) {
        position = isValidIndex(index) ? index : -1;
    }

    boolean isCurrentIndex(int index) {
        return index != -1 && index == getCurrentIndex();
    }

    AudioItem getCurrentItem() {
        return getItem(position);
    }

    /**
     * Same playlist by identity: the same id and the same owner.
     */
    boolean isSamePlaylist(Playlist other) {
        return other != null && ObjectUtils.equal(id, other.id)
                && ObjectUtils.equal(ownerName, other.ownerName);
    }

    /**
     * Makes a new random play order.
     */
    void shuffle() {
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < size(); i++) {
            order.add(i);
        }
        Collections.shuffle(order);
        shuffledItems = order;
    }

    /**
     * The play order while shuffling; null when playing in sequence.
     */
    private List<Integer> playOrder() {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return null;
        }
        if (shuffledItems == null || shuffledItems.size() != size()) {
            shuffle();
        }
        return shuffledItems;
    }

    /**
     * Moves to the previous track in play order, wrapping to the last one.
     */
    void previous() {
        if (size() == 0) {
            return;
        }
        List<Integer> order = playOrder();
        int current = getCurrentIndex();
        int step = current == -1 ? 0 : (order != null ? order.indexOf(current) : current) - 1;
        if (step < 0) {
            step = size() - 1;
        }
        position = order != null ? order.get(step) : step;
    }

    /**
     * Moves to the next track in play order. At the end of a track, ONE_TRACK stays on it, and
     * after the last track only ALL_TRACKS wraps around; the next button always wraps.
     *
     * @return false when playback ends here
     */
    boolean advance(AdvanceReason reason) {
        if (size() == 0) {
            return false;
        }
        int current = getCurrentIndex();
        boolean completed = reason != AdvanceReason.MANUAL;
        if (completed && repeatMode == RepeatMode.ONE_TRACK && current != -1) {
            return true;
        }
        List<Integer> order = playOrder();
        int step = current == -1 ? 0 : (order != null ? order.indexOf(current) : current) + 1;
        if (step >= size()) {
            if (completed && repeatMode == RepeatMode.OFF) {
                return false;
            }
            step = 0;
        }
        position = order != null ? order.get(step) : step;
        return true;
    }

    /**
     * Builds a playlist from the four parallel resource arrays of a playlist.
     */
    static class Builder {

        enum Source { RESOURCES }

        enum State { STARTING, RUNNING, FINISHED, CANCELLED }

        String id;
        Source source;
        ExpandMode expandMode;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        String ownerName;
        int options;
        String properties;
        int flags;
        String attributes;
        volatile State state = State.STARTING;
        private final List<AudioItem> items = new ArrayList<>();

        /**
         * A builder for a playlist owned by the given context's class.
         */
        Builder(Context context) {
            ownerName = context.getClass().getName();
        }

        Builder(String id, Source source) {
            this.id = id;
            this.source = source;
        }

        void setResources(String[] files, String[] titles, String[] descriptions, String[] types) {
            items.clear();
            addTracks(files, titles, descriptions, types);
        }

        /**
         * Adds one item for each file, with the title, description and type at the same index.
         */
        Builder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            if (!isCancelled()) {
                state = State.RUNNING;
            }
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                items.add(new AudioItem(files[i], valueAt(titles, i), valueAt(descriptions, i),
                        valueAt(types, i)));
            }
            return this;
        }

        private static String valueAt(String[] values, int index) {
            return values != null && index < values.length ? values[index] : null;
        }

        Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.source = source;
            playlist.expandMode = expandMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.ownerName = ownerName;
            playlist.options = options;
            playlist.properties = properties;
            playlist.flags = flags;
            playlist.attributes = attributes;
            playlist.items = new ArrayList<>(items);
            playlist.shuffle();
            if (!isCancelled()) {
                state = State.FINISHED;
            }
            return playlist;
        }

        void cancel() {
            state = State.CANCELLED;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }
    }

    /**
     * Reads and writes a playlist as a JSON file in the app's private files.
     */
    static class Store {

        enum State { STARTING, RUNNING, FINISHED, FAILED, CANCELLED }

        volatile State state = State.STARTING;
        /** When the file was saved, in milliseconds since the epoch. */
        long timestamp;
        private Playlist playlist;

        Store() {
        }

        Store(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * @throws FileNotFoundException when the file does not exist
         * @throws IOException when it cannot be read or is not a playlist
         */
        void load(Context context, String filename) throws IOException {
            if (isCancelled()) {
                return;
            }
            state = State.RUNNING;
            try (InputStream in = context.openFileInput(filename)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    bytes.write(buffer, 0, n);
                }
                JSONObject data = new JSONObject(bytes.toString("UTF-8"));
                timestamp = data.getLong("timestamp");
                playlist = fromJson(data);
            } catch (JSONException e) {
                state = State.FAILED;
                throw new IOException("Not a playlist: " + filename, e);
            } catch (IOException e) {
                state = State.FAILED;
                throw e;
            }
            if (!isCancelled()) {
                state = State.FINISHED;
            }
        }

        void save(Context context, String filename) throws IOException {
            state = State.RUNNING;
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                timestamp = System.currentTimeMillis();
                out.write(playlist.toJson().put("timestamp", timestamp).toString().getBytes("UTF-8"));
            } catch (JSONException e) {
                state = State.FAILED;
                throw new IOException(e);
            }
            state = State.FINISHED;
        }
    }
}
