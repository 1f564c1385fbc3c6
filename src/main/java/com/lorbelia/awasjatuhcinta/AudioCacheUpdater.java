package com.lorbelia.awasjatuhcinta;

import android.app.IntentService;
import android.content.Intent;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a download that finished for a cache file other than the current one: KEY becomes
 * downloaded and kept, with PATH's file, in the map of AUDIO_CACHE_FILENAME (the registered one,
 * else the one in its file, else a new one), which is then written to that file. Broadcasts SAVED
 * with all it received, or ERROR or CANCELLED with KEY.
 */
public class AudioCacheUpdater extends IntentService {

    // set when the service is stopped; an update not yet written then ends as CANCELLED
    private volatile boolean stopped;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        if(null == intent || !"com.lorbelia.awasjatuhcinta.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        AudioCacheSaver.startForeground(this);
        final String filename = intent.getStringExtra("com.lorbelia.awasjatuhcinta.extra.AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra("com.lorbelia.awasjatuhcinta.extra.KEY");
        final String path = intent.getStringExtra("com.lorbelia.awasjatuhcinta.extra.PATH");
        final Intent broadcastIntent = new Intent("com.lorbelia.awasjatuhcinta.AudioCacheUpdater.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.lorbelia.awasjatuhcinta.extra.KEY", key);
        if(stopped) {
            broadcastIntent.setAction("com.lorbelia.awasjatuhcinta.AudioCacheUpdater.broadcast.CANCELLED");
        }
        else {
            try {
                final File file = getFileStreamPath(filename);
                AudioCacheMap cache = AudioCacheService.getCache(filename);
                if(null == cache) {
                    cache = file.exists() ? AudioCacheMap.readFrom(file)
                            : new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                }
                cache.setFileName(key, new File(path).getName());
                cache.setKeep(key, true);
                cache.setStatus(key, CacheItem.Status.DOWNLOADED);
                cache.writeTo(file);
                broadcastIntent.setAction("com.lorbelia.awasjatuhcinta.AudioCacheUpdater.broadcast.SAVED");
                broadcastIntent.putExtras(intent);
            } catch (IOException | IllegalArgumentException exc) { /* ERROR */ }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }

    @Override
    public void onDestroy() {
        stopped = true;
        super.onDestroy();
    }
}
