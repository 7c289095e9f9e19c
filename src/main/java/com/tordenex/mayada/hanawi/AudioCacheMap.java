package com.tordenex.mayada.hanawi;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The in-memory audio cache: uri -> CacheItem, in the order the uris were added, holding at most
 * the size it is made with. Its methods are synchronized because the service's workers (loader,
 * saver, updater) touch maps too.
 */
public class AudioCacheMap {

    /**
     * Told when the map removes an item's file.
     */
    interface DeleteCallback {
        void onDeleted(String fromUri, String toPath, boolean success);
    }

    /** A map that holds nothing. */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    StatusListener statusListener;
    DeleteCallback deleteCallback;

    private final int size;
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();

    AudioCacheMap(int size, DeleteCallback deleteCallback) {
        this.size = size;
        this.deleteCallback = deleteCallback;
    }

    synchronized boolean isItemReady(String uri) {
        return items.containsKey(uri);
    }

    /**
     * @return The item of the uri; a new NONE item when the map has none.
     */
    synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        return (item != null) ? item : CacheItem.empty();
    }

    synchronized CacheItem.CacheState getState(String uri) {
        CacheItem item = items.get(uri);
        return (item != null) ? item.state : CacheItem.CacheState.NONE;
    }

    /**
     * Set the state of the uri's item, adding the item when missing, and tell the status listener.
     */
    synchronized void setStatus(String uri, CacheItem.CacheState newStatus) {
        itemOf(uri).state = newStatus;
        if (statusListener != null) {
            statusListener.onStatusChanged(uri, newStatus);
        }
    }

    synchronized void update(String uri, int expires, CacheItem.CacheState newStatus) {
        itemOf(uri).expires = expires;
        setStatus(uri, newStatus);
    }

    synchronized void setCached(String uri, boolean keep) {
        itemOf(uri).keep = keep;
    }

    synchronized boolean isCached(String uri) {
        CacheItem item = items.get(uri);
        return (item != null) && item.keep;
    }

    /**
     * Only an item already in the map has its priority changed.
     */
    synchronized void setPriority(String uri, int priority) {
        CacheItem item = items.get(uri);
        if (item != null) {
            item.priority = priority;
        }
    }

    synchronized void setFileName(String uri, String name) {
        itemOf(uri).name = (name != null) ? name : "";
    }

    synchronized String getItemName(String uri) {
        return getItem(uri).name;
    }

    /**
     * @return The cache directory joined with the item's file name; "" when the item has no file.
     */
    synchronized String getItemPath(String uri) {
        String name = getItem(uri).name;
        return (name.length() > 0) ? getCacheDirectory() + "/" + name : "";
    }

    /**
     * A file name for the uri from its last path segment, with every character that is not a
     * letter, digit, '.', '-' or '_' replaced by '_'. When another item already has that name,
     * "-1", "-2" ... goes before the extension: "a.mp3", "a-1.mp3".
     */
    synchronized String makeFileName(String uri) {
        String segment = Uri.parse(uri).getLastPathSegment();
        String base = (segment != null) ? segment.replaceAll("[^A-Za-z0-9._-]", "_") : "";
        if (base.length() == 0 || base.matches("\\.*")) {
            base = "audio";
        }
        int dot = base.lastIndexOf('.');
        String stem = (dot > 0) ? base.substring(0, dot) : base;
        String extension = (dot > 0) ? base.substring(dot) : "";
        String name = base;
        for (int n = 1; isNameTaken(name, uri); ++n) {
            name = stem + "-" + n + extension;
        }
        return name;
    }

    /**
     * The app's folder in the public music directory. No Context is at hand here, so the folder
     * is named after the package of R.
     */
    String getCacheDirectory() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC),
                R.class.getPackage().getName()).getPath();
    }

    /**
     * Take the other map's entries: those missing here are added; one in both maps is taken from
     * the other only when its file is kept and this one's is not.
     */
    void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> others = other.copyItems();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : others.entrySet()) {
                CacheItem mine = items.get(entry.getKey());
                if ((mine == null) || (entry.getValue().keep && !mine.keep)) {
                    put(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    /**
     * Write the map as JSON to a file in the app's private files.
     */
    synchronized void save(Context context, String filename) throws IOException {
        try {
            JSONArray array = new JSONArray();
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                array.put(new JSONObject()
                        .put("uri", entry.getKey())
                        .put("name", item.name)
                        .put("state", item.state.name())
                        .put("keep", item.keep)
                        .put("expires", item.expires)
                        .put("priority", item.priority));
            }
            OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
            try {
                out.write(new JSONObject().put("items", array).toString()
                        .getBytes(StandardCharsets.UTF_8));
            } finally {
                out.close();
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /**
     * Read a map written by save.
     *
     * @throws java.io.FileNotFoundException when the file does not exist
     */
    static AudioCacheMap load(Context context, String filename, int size) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        InputStream in = context.openFileInput(filename);
        try {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
        } finally {
            in.close();
        }
        AudioCacheMap map = new AudioCacheMap(size, null);
        try {
            JSONArray array = new JSONObject(bytes.toString("UTF-8")).getJSONArray("items");
            for (int i = 0; i < array.length(); ++i) {
                JSONObject object = array.getJSONObject(i);
                CacheItem item = new CacheItem();
                item.name = object.getString("name");
                item.state = CacheItem.CacheState.valueOf(object.getString("state"));
                item.keep = object.getBoolean("keep");
                item.expires = object.getInt("expires");
                item.priority = object.getInt("priority");
                map.put(object.getString("uri"), item);
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
        return map;
    }

    private synchronized Map<String, CacheItem> copyItems() {
        Map<String, CacheItem> copy = new LinkedHashMap<>();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            CacheItem clone = new CacheItem();
            clone.name = item.name;
            clone.state = item.state;
            clone.keep = item.keep;
            clone.expires = item.expires;
            clone.priority = item.priority;
            copy.put(entry.getKey(), clone);
        }
        return copy;
    }

    private boolean isNameTaken(String name, String exceptUri) {
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (name.equals(entry.getValue().name) && !entry.getKey().equals(exceptUri)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The uri's item, added when missing. A map of size 0 keeps nothing: it hands out a new item
     * that is not stored.
     */
    private CacheItem itemOf(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            put(uri, item);
        }
        return item;
    }

    /**
     * Store the item; a new uri that would exceed the size first drops the entry with the lowest
     * priority, the oldest among equals, deleting its file when that is kept.
     */
    private void put(String uri, CacheItem item) {
        if (!items.containsKey(uri)) {
            while (!items.isEmpty() && (items.size() >= size)) {
                drop();
            }
            if (size <= 0) {
                return;
            }
        }
        items.put(uri, item);
    }

    private void drop() {
        Map.Entry<String, CacheItem> lowest = null;
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            // Strictly lower only, so the oldest of equal priorities stays the choice.
            if ((lowest == null) || (entry.getValue().priority < lowest.getValue().priority)) {
                lowest = entry;
            }
        }
        items.remove(lowest.getKey());
        CacheItem item = lowest.getValue();
        if (item.keep && (item.name.length() > 0)) {
            String path = getCacheDirectory() + "/" + item.name;
            boolean success = new File(path).delete();
            if (deleteCallback != null) {
                deleteCallback.onDeleted(lowest.getKey(), path, success);
            }
        }
    }
}
