package com.lorbelia.awasjatuhcinta;

import android.support.annotation.Nullable;

/**
 * What a bound client asks of the audio cache beyond its public item calls.
 */
public interface CacheManager {

    /**
     * Hears each status change of a cache item.
     */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.Status status);
    }

    void setStatusListener(@Nullable StatusListener listener);
}
