package com.lorbelia.awasjatuhcinta;

import android.app.IntentService;
import android.content.Intent;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads the app's private file FILENAME into a new map and registers it with
 * AudioCacheService.putCache. Broadcasts LOADED, FILE_NOT_FOUND, ERROR (unreadable) or CANCELLED,
 * each with FILENAME and the MERGE_AND_DELETE it was given.
 */
public class AudioCacheLoader extends IntentService {

    // set when the service is stopped; a load not yet read then ends as CANCELLED
    private volatile boolean stopped;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        if(null == intent) {
            return;
        }
        final String filename = intent.getStringExtra("com.lorbelia.awasjatuhcinta.extra.FILENAME");
        final boolean mergeAndDelete = intent.getBooleanExtra(
                "com.lorbelia.awasjatuhcinta.extra.MERGE_AND_DELETE", false);
        final File file = getFileStreamPath(filename);
        String action;
        if(stopped) {
            action = "com.lorbelia.awasjatuhcinta.AudioCacheLoader.broadcast.CANCELLED";
        }
        else if(!file.exists()) {
            action = "com.lorbelia.awasjatuhcinta.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        }
        else {
            try {
                AudioCacheService.putCache(filename, AudioCacheMap.readFrom(file));
                action = "com.lorbelia.awasjatuhcinta.AudioCacheLoader.broadcast.LOADED";
            } catch (IOException | IllegalArgumentException exc) {
                action = "com.lorbelia.awasjatuhcinta.AudioCacheLoader.broadcast.ERROR";
            }
        }
        final Intent broadcastIntent = new Intent(action);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.lorbelia.awasjatuhcinta.extra.FILENAME", filename);
        broadcastIntent.putExtra("com.lorbelia.awasjatuhcinta.extra.MERGE_AND_DELETE", mergeAndDelete);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }

    @Override
    public void onDestroy() {
        stopped = true;
        super.onDestroy();
    }
}
