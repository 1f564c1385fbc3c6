/*
 * Tests how AudioCacheService writes its cache map to a named file and reads it back. The cases
 * are a save restored by a fresh service instance, a missing file giving ERROR instead of LOADED,
 * ONLY_IF_CHANGED saves that start AudioCacheSaver only after a later change, re-reading a file
 * rewritten on disk, merging another file through AudioCacheLoader with MERGE_AND_DELETE, and a
 * save started when the service is destroyed after a change. Every test first picks a cache file
 * with setCache and calls runServices before acting on it.
 */
package com.lorbelia.awasjatuhcinta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.time.Duration;

public class CacheFilesTest extends AudioCacheTestBase {

    /**
     * One URL serves as the cache key across these tests; the merge test adds a second key so the
     * two maps can be told apart.
     */
    private static final String KEY = "http://host/song.mp3";

    @Test
    public void whatIsSavedOpensAgainInANewService() throws Exception {
        service.setCache("files-saved", false);
        runServices();
        service.setProgressAndStatus(KEY, 7, CacheItem.Status.DOWNLOADED);
        service.setKeep(KEY, true);
        send("SAVE_CACHE");
        runServices();
        assertEquals("files-saved", received("SAVED").getStringExtra("com.lorbelia.awasjatuhcinta.extra.FILENAME"));

        // Clearing the entry held under this name and destroying the controller leaves the saved
        // file as the only place KEY can come back from.
        AudioCacheService.putCache("files-saved", null);
        controller.destroy();
        controller = Robolectric.buildService(AudioCacheService.class,
                new Intent("com.lorbelia.awasjatuhcinta.AudioCache.action.START")).create().startCommand(0, 1);
        service = controller.get();
        service.setCache("files-saved", false);
        // Right after setCache the key is still unknown, so the restored entry can only appear
        // once runServices has handled the load.
        assertFalse(service.isTracked(KEY));
        runServices();
        assertEquals("files-saved", received("LOADED").getStringExtra("com.lorbelia.awasjatuhcinta.extra.FILENAME"));
        assertTrue(service.isCached(KEY));
        // The progress of 7 and DOWNLOADED status set before the save must survive the round trip
        // through the file.
        assertEquals(7, service.getCacheItem(KEY).progress2);
        assertEquals(CacheItem.Status.DOWNLOADED, service.getCacheItem(KEY).status);
    }

    @Test
    public void openingAMissingFileIsAnError() throws Exception {
        service.setCache("files-missing", false);
        runServices();
        // An unreadable cache file is reported as ERROR and never as LOADED.
        assertNotNull(received("ERROR"));
        assertNull(received("LOADED"));
    }

    @Test
    public void onlyIfChangedSavesOnlyAfterAChange() throws Exception {
        service.setCache("files-changed", false);
        runServices();
        service.setStatus(KEY, CacheItem.Status.READY);
        // This first save names the file explicitly through FILENAME.
        send("SAVE_CACHE", "FILENAME", "files-changed");
        runServices();
        assertNotNull(received("SAVED"));

        // Immediately after a save with nothing changed, ONLY_IF_CHANGED must start no service.
        send("SAVE_CACHE", "ONLY_IF_CHANGED", true);
        assertNull(nextService());
        // The clock moves 5 ms before each change so the change does not share the save's clock
        // time.
        ShadowSystemClock.advanceBy(Duration.ofMillis(5));
        service.setStatus(KEY, CacheItem.Status.QUEUED);
        send("SAVE_CACHE", "ONLY_IF_CHANGED", true);
        final Intent save = nextService();
        assertEquals(AudioCacheSaver.class.getName(), save.getComponent().getClassName());

        // a change made after the file is written but before SAVED arrives stays unsaved
        Robolectric.buildIntentService(AudioCacheSaver.class, save).create().handleIntent();
        // The status change lands after the saver has written the file but before idle delivers
        // its result.
        ShadowSystemClock.advanceBy(Duration.ofMillis(5));
        service.setStatus(KEY, CacheItem.Status.READY);
        ShadowSystemClock.advanceBy(Duration.ofMillis(5));
        idle();
        send("SAVE_CACHE", "ONLY_IF_CHANGED", true);
        // That late change still counts as unsaved, so ONLY_IF_CHANGED starts another save.
        assertNotNull(nextService());
    }

    @Test
    public void loadCacheReadsTheCurrentFileAgain() throws Exception {
        service.setCache("files-reload", false);
        runServices();
        // A separate map holding KEY is written straight to the service's current file, outside
        // the service.
        final AudioCacheMap written = new AudioCacheMap(10, null);
        written.setKeep(KEY, true);
        written.writeTo(application.getFileStreamPath("files-reload"));

        // LOAD_CACHE without a FILENAME extra re-reads whatever file the service currently uses.
        send("LOAD_CACHE");
        runServices();
        assertEquals("files-reload", received("LOADED").getStringExtra("com.lorbelia.awasjatuhcinta.extra.FILENAME"));
        assertTrue(service.isCached(KEY));
    }

    @Test
    public void mergeAndDeleteTakesInTheOtherFile() throws Exception {
        service.setCache("files-current", false);
        runServices();
        // mine.mp3 exists only in the current map and KEY only in the other file, so finding both
        // afterwards shows a merge rather than a replace.
        service.setStatus("http://host/mine.mp3", CacheItem.Status.QUEUED);
        final AudioCacheMap other = new AudioCacheMap(10, null);
        other.setKeep(KEY, true);
        final File otherFile = application.getFileStreamPath("files-other");
        other.writeTo(otherFile);

        startMergeAndDelete("files-other");
        assertEquals("files-other", received("LOADED").getStringExtra("com.lorbelia.awasjatuhcinta.extra.FILENAME"));
        assertTrue(service.isTracked("http://host/mine.mp3"));
        assertTrue(service.isCached(KEY));
        // After the merge the other file is gone, no map is held under its name, and a notfound_
        // preference marks it.
        assertFalse(otherFile.exists());
        assertNull(AudioCacheService.getCache("files-other"));
        final SharedPreferences preferences = application.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        assertTrue(preferences.getBoolean("notfound_files-other", false));

        broadcasts.clear();
        // A file that never existed gets the same notfound_ marker but, unlike setCache on a
        // missing file, no ERROR broadcast.
        startMergeAndDelete("files-gone");
        assertTrue(preferences.getBoolean("notfound_files-gone", false));
        assertNull(received("ERROR"));
    }

    @Test
    public void stoppingAfterAChangeStartsASave() throws Exception {
        service.setCache("files-destroy", false);
        runServices();
        service.setStatus(KEY, CacheItem.Status.READY);
        // Destroying the service right after a change is expected to start AudioCacheSaver for the
        // current file name.
        controller.destroy();
        final Intent save = nextService();
        assertEquals(AudioCacheSaver.class.getName(), save.getComponent().getClassName());
        assertEquals("files-destroy", save.getStringExtra("com.lorbelia.awasjatuhcinta.extra.FILENAME"));
    }

    /**
     * Starts AudioCacheLoader directly with MERGE_AND_DELETE, as an outside caller would, and runs
     * it to completion.
     */
    private void startMergeAndDelete(String filename) throws Exception {
        application.startService(new Intent(application, AudioCacheLoader.class)
                .putExtra("com.lorbelia.awasjatuhcinta.extra.FILENAME", filename)
                .putExtra("com.lorbelia.awasjatuhcinta.extra.MERGE_AND_DELETE", true));
        runServices();
    }
}
