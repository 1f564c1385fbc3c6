package com.lorbelia.awasjatuhcinta;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME (AudioCacheService.getCache) to the app's private file
 * of that name, and broadcasts SAVED, ERROR or CANCELLED with FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    static final int NOTIFICATION_ID = 1;

    // set when the service is stopped; a save not yet written then ends as CANCELLED
    private volatile boolean stopped;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Started as foreground services, the saver and the updater show this while they write, on
     * the channel that AudioCacheService creates.
     */
    static void startForeground(@NonNull Service service) {
        service.startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(service, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build());
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        if(null == intent) {
            return;
        }
        startForeground(this);
        final String filename = intent.getStringExtra("com.lorbelia.awasjatuhcinta.extra.FILENAME");
        final AudioCacheMap cache = AudioCacheService.getCache(filename);
        String action = "com.lorbelia.awasjatuhcinta.AudioCacheSaver.broadcast.ERROR";
        if(stopped) {
            action = "com.lorbelia.awasjatuhcinta.AudioCacheSaver.broadcast.CANCELLED";
        }
        else if(null != cache) {
            try {
                cache.writeTo(getFileStreamPath(filename));
                action = "com.lorbelia.awasjatuhcinta.AudioCacheSaver.broadcast.SAVED";
            } catch (IOException exc) { /* ERROR */ }
        }
        final Intent broadcastIntent = new Intent(action);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.lorbelia.awasjatuhcinta.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }

    @Override
    public void onDestroy() {
        stopped = true;
        super.onDestroy();
    }
}
