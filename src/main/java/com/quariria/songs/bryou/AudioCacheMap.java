package com.quariria.songs.bryou;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The download cache's entries by track address. Entries keep their file's name; the files lie in
 * one directory on the shared storage. Each status change is told to statusListener.
 */
final class AudioCacheMap {

    interface MapListener {
        void onFileDeleted(String fromUri, String pathname, boolean result);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    private static final int FILE_VERSION = 1;

    private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();
    MapListener mapListener;
    AudioCacheApi.StatusListener statusListener;

    AudioCacheMap(MapListener mapListener) {
        this.mapListener = mapListener;
    }

    private synchronized Map<String, CacheItem> snapshot() {
        return new LinkedHashMap<String, CacheItem>(items);
    }

    /** Takes other's entries, replacing this map's entries for the same tracks. */
    void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> entries = other.snapshot();
        synchronized (this) {
            items.putAll(entries);
        }
    }

    private synchronized CacheItem entry(String fromUri) {
        CacheItem item = items.get(fromUri);
        if (item == null) {
            item = new CacheItem();
            items.put(fromUri, item);
        }
        return item;
    }

    synchronized void setProgress(String fromUri, int progress) {
        entry(fromUri).progress = progress;
    }

    /** NONE takes the track out of the cache, and its file goes with it. */
    void setStatus(String fromUri, CacheItem.Status status) {
        String deletePath = null;
        synchronized (this) {
            CacheItem item = entry(fromUri);
            item.state = status;
            if (status == CacheItem.Status.NONE && item.filePath.length() > 0) {
                deletePath = getPath(fromUri);
                item.filePath = "";
                item.pinned = false;
            }
        }
        if (deletePath != null && new File(deletePath).exists()) {
            boolean deleted = new File(deletePath).delete();
            if (mapListener != null) {
                mapListener.onFileDeleted(fromUri, deletePath, deleted);
            }
        }
        if (statusListener != null) {
            statusListener.onStatusChanged(fromUri, status);
        }
    }

    synchronized void setFlag(String fromUri, boolean pinned) {
        entry(fromUri).pinned = pinned;
    }

    synchronized void setPath(String fromUri, String fileName) {
        entry(fromUri).filePath = fileName;
    }

    /** The full path of a track's file, or of a file name in the cache directory; "" for none. */
    synchronized String getPath(String key) {
        CacheItem item = items.get(key);
        String name = item != null ? item.filePath : key;
        return name == null || name.length() == 0 ? "" : new File(getDirectory(), name).getPath();
    }

    synchronized CacheItem.Status getState(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item == null ? CacheItem.Status.NONE : item.state;
    }

    synchronized CacheItem getItem(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item == null ? CacheItem.empty() : item;
    }

    synchronized boolean hasEntry(String fromUri) {
        return items.containsKey(fromUri);
    }

    /** A track is in the cache while its downloaded file is pinned to it. */
    synchronized boolean isInCache(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item != null && item.pinned && item.filePath.length() > 0;
    }

    String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.quariria.songs.bryou/files/audio_cache").getPath();
    }

    /** A file name for a track: its address's last segment, after a hash that keeps names apart. */
    String makePath(String fromUri) {
        String name = fromUri.substring(fromUri.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        return Integer.toHexString(fromUri.hashCode()) + "_" + name;
    }

    /** Writes the entries to the app-private file filename. */
    void save(Context context, String filename) throws IOException {
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                context.openFileOutput(filename, Context.MODE_PRIVATE)));
        try {
            write(out);
        } finally {
            out.close();
        }
    }

    /** Reads the entries of the app-private file filename; FileNotFoundException when it has none. */
    static AudioCacheMap load(Context context, String filename) throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
        try {
            return read(in);
        } catch (IllegalArgumentException e) {
            throw new IOException(e);
        } finally {
            in.close();
        }
    }

    private synchronized void write(DataOutputStream out) throws IOException {
        out.writeInt(FILE_VERSION);
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.filePath);
            out.writeUTF(item.state.name());
            out.writeBoolean(item.pinned);
            out.writeInt(item.progress);
        }
    }

    private static AudioCacheMap read(DataInputStream in) throws IOException {
        if (in.readInt() != FILE_VERSION) {
            throw new IOException("Not an audio cache file");
        }
        AudioCacheMap map = new AudioCacheMap(null);
        for (int i = in.readInt(); i > 0; i--) {
            CacheItem item = map.entry(in.readUTF());
            item.filePath = in.readUTF();
            item.state = CacheItem.Status.valueOf(in.readUTF());
            item.pinned = in.readBoolean();
            item.progress = in.readInt();
        }
        return map;
    }
}
