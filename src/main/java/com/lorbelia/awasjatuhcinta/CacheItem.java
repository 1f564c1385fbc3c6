package com.lorbelia.awasjatuhcinta;

/**
 * One entry of an AudioCacheMap: the name of its file in the cache directory, its status, whether
 * it is kept (cached) and a second progress value set by the client.
 */
public class CacheItem {

    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public String fileName = "";
    public Status status = Status.READY;
    public boolean keep;
    public int progress2;

    /**
     * A fresh item that belongs to no map.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
