/*
 * Tests AudioCacheService as started by AudioCacheTestBase: that it creates the notification
 * channel at start and relays the downloader's broadcasts, that a bound client's listener hears
 * status changes, and that item calls and the SET_ITEM command update an item. The checks go
 * through recorded broadcasts and the service's own getters.
 */
package com.lorbelia.awasjatuhcinta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class AudioCacheServiceTest extends AudioCacheTestBase {

    @Test
    public void startCreatesTheChannelAndListensToTheDownloader() throws Exception {
        final NotificationManager notificationManager =
                (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);
        // The saver's and updater's foreground notifications use this channel, so the service is
        // expected to have created it by the time it has started.
        assertNotNull(notificationManager.getNotificationChannel("audio_cache"));

        // Stands in for FileDownloader's DOWNLOADING broadcast; the service is expected to mark
        // the item DOWNLOADING and send its own DOWNLOADING broadcast carrying the same FROM_URI.
        final Intent downloading = new Intent("com.lorbelia.awasjatuhcinta.FileDownloader.broadcast.DOWNLOADING");
        downloading.addCategory(Intent.CATEGORY_DEFAULT);
        downloading.putExtra("com.lorbelia.awasjatuhcinta.extra.FROM_URI", "http://host/start.mp3");
        downloading.putExtra("com.lorbelia.awasjatuhcinta.extra.AUDIO_CACHE_FILENAME", "");
        LocalBroadcastManager.getInstance(application).sendBroadcast(downloading);
        // LocalBroadcastManager delivers sendBroadcast on the main looper, so nothing is received
        // until idle runs it.
        idle();
        assertEquals("http://host/start.mp3",
                received("DOWNLOADING").getStringExtra("com.lorbelia.awasjatuhcinta.extra.FROM_URI"));
        assertEquals(CacheItem.Status.DOWNLOADING, service.getCacheItem("http://host/start.mp3").status);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void boundClientHearsEachStatusChange() throws Exception {
        // onBind hands back a ServiceBinder, whose type argument is lost at run time; hence the
        // unchecked cast and the suppression.
        final AudioCacheService bound = ((ServiceBinder<AudioCacheService>) service.onBind(new Intent())).getService();
        assertSame(service, bound);
        final List<String> heard = new ArrayList<>();
        bound.setStatusListener((key, status) -> heard.add(key + " " + status));

        bound.setStatus("http://host/bind.mp3", CacheItem.Status.QUEUED);
        // The STATUS_CHANGE broadcast only arrives after the looper runs, and the listener must
        // have been called exactly once by then.
        idle();
        assertEquals("[http://host/bind.mp3 QUEUED]", heard.toString());
        // The broadcast is expected to carry the status as its enum name and the key in the FILE
        // extra.
        final Intent change = received("STATUS_CHANGE");
        assertEquals("QUEUED", change.getStringExtra("com.lorbelia.awasjatuhcinta.extra.STATUS"));
        assertEquals("http://host/bind.mp3", change.getStringExtra("com.lorbelia.awasjatuhcinta.extra.FILE"));
    }

    @Test
    public void itemCallsAndSetItem() throws Exception {
        final String key = "http://host/item.mp3";
        assertFalse(service.isTracked(key));
        // An untracked key is expected to give an empty path, not a null one.
        assertEquals("", service.getFilePath(key));
        service.setProgressAndStatus(key, 40, CacheItem.Status.QUEUED);
        // The later progress value 50 replaces the 40 set just before.
        service.setProgress2(key, 50);
        service.setKeep(key, true);
        assertTrue(service.isTracked(key));
        assertTrue(service.isCached(key));
        assertEquals(50, service.getCacheItem(key).progress2);
        assertTrue(service.getCacheDirectory().length() > 0);

        // This goes through onStartCommand like any other command; the status arrives as the
        // string "ERROR".
        send("SET_ITEM", "FROM_URI", key, "STATUS", "ERROR");
        assertEquals(CacheItem.Status.ERROR, service.getCacheItem(key).status);
        service.setKeep(key, false);
        assertFalse(service.isCached(key));
    }
}
