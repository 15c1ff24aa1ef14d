/*
 * Keeps the audio cache's items in a LinkedHashMap in access order, so a get or put moves a key to
 * the end and iteration starts at the least recently used. Every read and write of the items is
 * synchronized on the map. obtain adds missing keys, and trim evicts unpinned items past capacity,
 * handing each existing file to a FileDeleter whose result reaches deleteListener. setStatus calls
 * statusListener outside its own lock, and write and read round-trip the items as a JSON array in
 * access order.
 */
package com.norverex.akurelatrisuaka;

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
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The items of an audio cache by key (the URL), least recently used first. Holds at most
 * capacity items: past it, the least recently used item that is not pinned is dropped and its
 * file deleted.
 */
public class AudioCacheMap {

    /**
     * Told of the outcome of each file deleted to make room.
     */
    public interface DeleteListener {
        void onDeleteResult(String key, String path, boolean succeeded);
    }

    /**
     * Stands for "no cache"; nothing is written into it.
     */
    public static final AudioCacheMap EMPTY_CACHE = new AudioCacheMap(0, null);

    private final int capacity;
    /**
     * The third argument, true, selects access order: get and put move a key to the end and
     * containsKey does not, so isLoaded leaves the order alone while getItem, isCached and
     * getFilePath count as a use.
     */
    private final LinkedHashMap<String, CacheItem> items =
            new LinkedHashMap<String, CacheItem>(16, 0.75f, true);
    /**
     * Volatile because trim's deletion callback reads it later, on the main thread.
     */
    volatile DeleteListener deleteListener;
    volatile AudioCacheApi.StatusListener statusListener;

    public AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    /**
     * Takes in the items of another map; where both hold a key, the other map's item wins.
     */
    public synchronized void merge(AudioCacheMap other) {
        // Locks other as well, so its items don't change during the copy; putAll shares the
        // CacheItem objects with other rather than copying them.
        synchronized (other) {
            items.putAll(other.items);
        }
        // trim(null) exempts no key; after putAll, the keys from other count as the most recently
        // used, so this map's older unpinned items go first.
        trim(null);
    }

    /**
     * True when the item was downloaded, even if its file is gone since.
     */
    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        // file is set only by setStatus(DOWNLOADED) or by read, so an item that is only queued or
        // downloading is not cached.
        return (item != null) && !item.file.isEmpty();
    }

    public synchronized boolean isLoaded(String key) {
        // An item counts as loaded at any status, and the check does not change the eviction
        // order.
        return items.containsKey(key);
    }

    /**
     * An item that is not in the cache is empty.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // The empty item is a new object on each call and is not stored, so changes to it affect
        // no cache.
        return (item != null) ? item : CacheItem.empty();
    }

    /**
     * Where the item's file is, or is to be downloaded.
     */
    public synchronized String getFilePath(String key) {
        CacheItem item = items.get(key);
        if ((item != null) && !item.file.isEmpty()) return item.file;
        // Without a recorded file, the path is computed afresh from the key and the shared-storage
        // folder, and no item is added.
        return new File(getDirectory(), getFileName(key)).getAbsolutePath();
    }

    /**
     * The last part of the key's path, without its query.
     */
    public String getFileName(String key) {
        if (key == null) return "";
        String name = key;
        // The key is cut at its first '?', so keys that differ only in their query give the same
        // name.
        int end = name.indexOf('?');
        if (end >= 0) name = name.substring(0, end);
        return AudioCacheService.getFileName(name);
    }

    /**
     * The folder of the downloaded files, on the device's shared storage.
     */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "AudioCache").getAbsolutePath();
    }

    public String createTempPath(String key) {
        // The suffix is the same .part that FileDownloader writes to beside TO_PATH.
        return getFilePath(key) + ".part";
    }

    public synchronized void setTempPath(String key, String tempPath) {
        obtain(key).tempPath = tempPath;
    }

    public synchronized void setState(String key, int progress, CacheItem.Status status) {
        obtain(key).progress = progress;
        // setStatus runs with this lock still held because synchronized is reentrant, so here
        // statusListener is called while the map is locked.
        setStatus(key, status);
    }

    /**
     * A DOWNLOADED item records the path of its file. A change of status goes to statusListener.
     */
    public void setStatus(String key, CacheItem.Status status) {
        AudioCacheApi.StatusListener listener;
        synchronized (this) {
            CacheItem item = items.get(key);
            boolean added = (item == null);
            if (added) {
                // obtain may trim, but it never drops the key it has just added.
                item = obtain(key);
            }
            if (status == CacheItem.Status.DOWNLOADED) {
                // getFilePath keeps an existing file path and otherwise derives one from the key.
                item.file = getFilePath(key);
            }
            // A new item always notifies, even when its status equals the default READY; an
            // existing item notifies only on a real change.
            if (!added && (item.status == status)) return;
            item.status = status;
            // The listener is read under the lock and called after the lock is released, unless
            // the caller holds the lock, as setState does.
            listener = statusListener;
        }
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    public synchronized void setProgress(String key, int progress) {
        obtain(key).progress = progress;
    }

    public synchronized void setPinned(String key, boolean pinned) {
        obtain(key).pinned = pinned;
    }

    /**
     * Writes the items to a stream, least recently used first.
     */
    public synchronized void write(OutputStream out) throws IOException {
        try {
            JSONArray array = new JSONArray();
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                array.put(new JSONObject()
                        .put("key", entry.getKey())
                        .put("file", item.file)
                        .put("tempPath", item.tempPath)
                        .put("progress", item.progress)
                        .put("status", item.status.name())
                        .put("pinned", item.pinned));
            }
            // Written as UTF-8 text with no length prefix; read takes the stream to its end.
            out.write(array.toString().getBytes(StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /**
     * Reads the items that write wrote into this map.
     */
    public synchronized void read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) > 0) {
            bytes.write(buffer, 0, count);
        }
        try {
            JSONArray array = new JSONArray(bytes.toString("UTF-8"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                CacheItem item = new CacheItem();
                item.file = object.getString("file");
                item.tempPath = object.getString("tempPath");
                item.progress = object.getInt("progress");
                // An unknown status name throws IllegalArgumentException, which is turned into
                // IOException below like a JSON error.
                item.status = CacheItem.Status.valueOf(object.getString("status"));
                item.pinned = object.getBoolean("pinned");
                // put, not obtain, so there is no trim per item. A key that is read moves to the
                // end, so entries already in the map but absent from the stream are trimmed first.
                // If parsing fails midway, the items put so far remain.
                items.put(object.getString("key"), item);
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
        // A single trim after all items are in: with capacity 3 and five unpinned entries read,
        // the first two are dropped and their files deleted.
        trim(null);
    }

    /**
     * The key's item, added when missing.
     */
    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
            // trim(key) exempts the new, most recent item. Example: with capacity 2 holding A and
            // B, obtain(C) gives a size of 3, which is above 2, so A is dropped.
            trim(key);
        }
        return item;
    }

    /**
     * Drops the least recently used items that are not pinned, other than keep, until the map
     * is within its capacity, and deletes their files.
     */
    private void trim(String keep) {
        Iterator<Map.Entry<String, CacheItem>> iterator = items.entrySet().iterator();
        // The loop also stops when the iterator runs out, so a map whose items are all pinned can
        // stay above capacity.
        while ((items.size() > capacity) && iterator.hasNext()) {
            Map.Entry<String, CacheItem> entry = iterator.next();
            CacheItem item = entry.getValue();
            if (item.pinned || entry.getKey().equals(keep)) continue;
            // Removing through the iterator keeps the iteration valid.
            iterator.remove();
            final String key = entry.getKey();
            final String path = item.file;
            // Only an existing file is deleted, and the deletion runs in the background; the item
            // is already gone from the map whether or not the deletion succeeds.
            if (!path.isEmpty() && new File(path).exists()) {
                new FileDeleter(new FileDeleter.DeleteCallback() {
                    @Override
                    public void onResult(boolean success) {
                        // deleteListener is read when the result arrives, not when trim ran.
                        DeleteListener listener = deleteListener;
                        if (listener != null) {
                            listener.onDeleteResult(key, path, success);
                        }
                    }
                }).execute(path);
            }
        }
    }
}
