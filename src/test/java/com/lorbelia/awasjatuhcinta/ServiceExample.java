/*
 * Runs AudioCacheService end to end from system properties: it binds to get the service, selects
 * the cache file, queues a DOWNLOAD for each non-empty URL, saves, then prints every broadcast and
 * the cache directory.
 */
package com.lorbelia.awasjatuhcinta;

import android.content.Intent;

import org.junit.Test;

/**
 * The README's start: runs AudioCacheService under Robolectric as Android would run the app.
 * mvn -B test -Dtest=ServiceExample -Dcache=songs -Durls=http://127.0.0.1:8000/a.mp3
 */
public class ServiceExample extends AudioCacheTestBase {

    @Test
    @SuppressWarnings("unchecked")
    public void run() throws Exception {
        // onBind hands back a ServiceBinder, and the cast to its service type is unchecked, hence
        // the suppression.
        final AudioCacheService bound = ((ServiceBinder<AudioCacheService>) service.onBind(new Intent())).getService();
        bound.setCache(System.getProperty("cache", "songs"), false);
        for(String url : System.getProperty("urls", "").split(",")) {
            // An unset urls property splits into one empty string, which is skipped.
            if(url.length() > 0) {
                send("DOWNLOAD", "FROM_URI", url);
            }
        }
        runServices();
        // Saving only after the downloads have run puts their results in the file.
        send("SAVE_CACHE");
        runServices();
        for(Intent intent : broadcasts) {
            System.out.println(intent.getAction() + " " + intent.getExtras());
        }
        System.out.println("cache directory " + bound.getCacheDirectory());
    }
}
