package com.lorbelia.awasjatuhcinta;

import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The items of one cache file, keyed by the remote reference (URL) of each audio file. Holds at
 * most its size; a new item beyond that drops the least recently used one and deletes its file.
 * The service, the loader and the saver reach a map from different threads, so every access
 * locks it.
 */
public class AudioCacheMap {

    interface DeleteCallback {
        void onFileDeleted(String remoteRef, String filePath, boolean success);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    volatile CacheManager.StatusListener cacheItemListener;
    volatile DeleteCallback deleteListener;
    private final int size;
    // in access order, so the first entry is the least recently used one
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    AudioCacheMap(int size, @Nullable DeleteCallback deleteListener) {
        this.size = size;
        this.deleteListener = deleteListener;
    }

    public synchronized boolean isTracked(@Nullable String key) {
        return null != find(key);
    }

    /**
     * True while the item is kept: a finished download keeps it and a delete lets it go.
     */
    public synchronized boolean isCached(@Nullable String key) {
        final CacheItem item = find(key);
        return null != item && item.keep;
    }

    /**
     * Where the audio files of every map go, on external storage.
     */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "AudioCache").getAbsolutePath();
    }

    /**
     * The same name for the same key, and distinct names for distinct keys.
     */
    public String createFileName(@NonNull String key) {
        return UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8)).toString();
    }

    public synchronized void setFileName(@Nullable String key, @NonNull String fileName) {
        final CacheItem item = track(key);
        if(null != item) {
            item.fileName = fileName;
        }
    }

    public synchronized String getFileName(@Nullable String key) {
        return getItem(key).fileName;
    }

    /**
     * An empty string while the item has no file name.
     */
    public String getFilePath(@Nullable String key) {
        final String fileName = getFileName(key);
        return fileName.length() > 0 ? new File(getDirectory(), fileName).getPath() : "";
    }

    /**
     * Adds the item if it is new, and tells cacheItemListener outside the lock.
     */
    public void setStatus(@Nullable String key, CacheItem.Status status) {
        synchronized (this) {
            final CacheItem item = track(key);
            if(null == item) {
                return;
            }
            item.status = status;
        }
        final CacheManager.StatusListener listener = cacheItemListener;
        if(null != listener) {
            listener.onStatusChanged(key, status);
        }
    }

    public synchronized void setKeep(@Nullable String key, boolean keep) {
        final CacheItem item = track(key);
        if(null != item) {
            item.keep = keep;
        }
    }

    public synchronized void setProgress2(@Nullable String key, int progress2) {
        final CacheItem item = track(key);
        if(null != item) {
            item.progress2 = progress2;
        }
    }

    public void setProgressAndStatus(@Nullable String key, int progress2, CacheItem.Status status) {
        setProgress2(key, progress2);
        setStatus(key, status);
    }

    /**
     * CacheItem.empty() when the key is not tracked.
     */
    public synchronized CacheItem getItem(@Nullable String key) {
        final CacheItem item = find(key);
        return null != item ? item : CacheItem.empty();
    }

    /**
     * Takes in the other map's items; where both hold a key, the other map's item wins.
     */
    public void merge(@NonNull AudioCacheMap other) {
        final Map<String, CacheItem> otherItems;
        synchronized (other) {
            otherItems = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            for(Map.Entry<String, CacheItem> entry : otherItems.entrySet()) {
                add(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * Writes the size and the items, least recently used first, in the format readFrom reads.
     */
    public synchronized void writeTo(@NonNull File file) throws IOException {
        try(DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)))) {
            out.writeInt(size);
            out.writeInt(items.size());
            for(Map.Entry<String, CacheItem> entry : items.entrySet()) {
                final CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.fileName);
                out.writeUTF(item.status.name());
                out.writeBoolean(item.keep);
                out.writeInt(item.progress2);
            }
        }
    }

    /**
     * A new map, with no listeners, of what writeTo wrote. A file of another format fails with an
     * IOException or an IllegalArgumentException.
     */
    public static AudioCacheMap readFrom(@NonNull File file) throws IOException {
        try(DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
            final AudioCacheMap map = new AudioCacheMap(in.readInt(), null);
            for(int count = in.readInt(); count > 0; count--) {
                final String key = in.readUTF();
                final CacheItem item = new CacheItem();
                item.fileName = in.readUTF();
                item.status = CacheItem.Status.valueOf(in.readUTF());
                item.keep = in.readBoolean();
                item.progress2 = in.readInt();
                map.items.put(key, item);
            }
            return map;
        }
    }

    @Nullable
    private CacheItem find(@Nullable String key) {
        return (null != key && key.length() > 0) ? items.get(key) : null;
    }

    @Nullable
    private CacheItem track(@Nullable String key) {
        CacheItem item = find(key);
        if(null == item && null != key && key.length() > 0) {
            item = new CacheItem();
            add(key, item);
        }
        return item;
    }

    // the capacity rule: beyond its size the map drops its least recently used item and its file
    private void add(@NonNull String key, @NonNull CacheItem item) {
        items.put(key, item);
        if(items.size() > size) {
            final Map.Entry<String, CacheItem> eldest = items.entrySet().iterator().next();
            items.remove(eldest.getKey());
            deleteFile(eldest.getKey(), eldest.getValue().fileName);
        }
    }

    private void deleteFile(@NonNull final String key, @NonNull String fileName) {
        if(fileName.length() > 0) {
            final String path = new File(getDirectory(), fileName).getPath();
            if(new File(path).exists()) {
                new FileDeleteTask(new FileDeleteTask.DeleteListener() {
                    @Override
                    public void onDeleted(boolean deleted) {
                        final DeleteCallback callback = deleteListener;
                        if(null != callback) {
                            callback.onFileDeleted(key, path, deleted);
                        }
                    }
                }).execute(path);
            }
        }
    }
}
