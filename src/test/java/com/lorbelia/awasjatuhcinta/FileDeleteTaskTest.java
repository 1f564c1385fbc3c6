/*
 * Tests how a cached file on disk is removed as its key leaves the cache. The cases are an
 * explicit DELETE action, removeCache on a key no longer kept, eviction when the map fills up, and
 * a path that cannot be deleted giving an ERROR with the unable_to_delete_file text. cachedFile
 * makes a key kept and DOWNLOADED with a file path, and fillTheMap adds enough newer keys to push
 * it out.
 */
package com.lorbelia.awasjatuhcinta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;

import java.io.File;

public class FileDeleteTaskTest extends AudioCacheTestBase {

    private static final String KEY = "http://host/delete.mp3";

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        final File file = cachedFile(KEY);
        assertTrue(file.createNewFile());
        send("DELETE", "FROM_URI", KEY);
        idle();
        assertFalse(file.exists());
        assertEquals(KEY, received("DELETED").getStringExtra("com.lorbelia.awasjatuhcinta.extra.FROM_URI"));
        assertFalse(service.isCached(KEY));
        // DELETE leaves the key tracked but no longer cached, with its status set back to READY.
        assertEquals(CacheItem.Status.READY, service.getCacheItem(KEY).status);
    }

    @Test
    public void aKeyThatIsNotCachedIsNotDeleted() throws Exception {
        final File file = cachedFile(KEY);
        assertTrue(file.createNewFile());
        // With keep cleared, removeCache returns false and the file, the status and the broadcasts
        // all stay as they were.
        service.setKeep(KEY, false);
        assertFalse(service.removeCache(KEY));
        idle();
        assertTrue(file.exists());
        assertNull(received("DELETED"));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getCacheItem(KEY).status);
    }

    @Test
    public void aFullMapDropsItsLeastRecentlyUsedItemAndFile() throws Exception {
        final File file = cachedFile(KEY);
        assertTrue(file.createNewFile());
        // KEY was added before all the new keys, so with a size of N the map would hold N+1
        // entries and KEY, the least recently used, is dropped along with its file.
        fillTheMap();
        assertFalse(service.isTracked(KEY));
        assertFalse(file.exists());
        final Intent deleted = received("DELETED");
        assertEquals(KEY, deleted.getStringExtra("com.lorbelia.awasjatuhcinta.extra.FROM_URI"));
        assertEquals(file.getPath(), deleted.getStringExtra("com.lorbelia.awasjatuhcinta.extra.TO_PATH"));
    }

    @Test
    public void aFileThatCannotBeDeletedIsAnError() throws Exception {
        final File file = cachedFile(KEY);
        // A child entry makes the path a non-empty directory, which File.delete cannot remove.
        assertTrue(new File(file, "inside").mkdirs());
        fillTheMap();
        assertNull(received("DELETED"));
        assertEquals(application.getString(R.string.unable_to_delete_file, file.getPath()),
                received("ERROR").getStringExtra("com.lorbelia.awasjatuhcinta.extra.ERROR_MESSAGE"));
    }

    private File cachedFile(String key) {
        // Gives the key a file name from createFileName, so getFilePath has a name to build the
        // path from.
        service.currentCache.setFileName(key, service.currentCache.createFileName(key));
        service.setKeep(key, true);
        service.setStatus(key, CacheItem.Status.DOWNLOADED);
        final File file = new File(service.getFilePath(key));
        // Parent directories are created so the caller's createNewFile or mkdirs on the path can
        // succeed.
        file.getParentFile().mkdirs();
        return file;
    }

    private void fillTheMap() throws Exception {
        // Adds exactly defaultCacheSize fresh keys; idle then lets the resulting eviction and
        // delete work finish.
        for(int index = 0; index < AudioCacheService.defaultCacheSize(); index++) {
            service.setStatus("http://host/" + index + ".mp3", CacheItem.Status.READY);
        }
        idle();
    }
}
