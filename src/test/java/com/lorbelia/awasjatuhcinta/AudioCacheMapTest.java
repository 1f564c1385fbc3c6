/*
 * Robolectric unit tests for AudioCacheMap: eviction by access order at its size, merge
 * precedence, and a writeTo then readFrom round trip that keeps the size. Robolectric supplies
 * Environment, which getFilePath reaches through getDirectory.
 */
package com.lorbelia.awasjatuhcinta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void beyondItsSizeTheLeastRecentlyUsedItemIsDropped() {
        // With size 2, a and b fill the map; reading a makes b the least recently used, so adding
        // c drops b.
        final AudioCacheMap map = new AudioCacheMap(2, null);
        map.setStatus("a", CacheItem.Status.READY);
        map.setStatus("b", CacheItem.Status.READY);
        map.getItem("a");
        map.setStatus("c", CacheItem.Status.READY);
        assertTrue(map.isTracked("a"));
        assertFalse(map.isTracked("b"));
        assertTrue(map.isTracked("c"));
        // Empty and null keys are never tracked, so these calls neither add an item nor evict a.
        map.setStatus("", CacheItem.Status.READY);
        map.setStatus(null, CacheItem.Status.READY);
        assertTrue(map.isTracked("a"));
    }

    @Test
    public void mergeTakesTheOtherItemsAndTheOtherWins() {
        final AudioCacheMap map = new AudioCacheMap(10, null);
        map.setProgressAndStatus("both", 1, CacheItem.Status.READY);
        map.setStatus("mine", CacheItem.Status.QUEUED);
        final AudioCacheMap other = new AudioCacheMap(10, null);
        other.setProgressAndStatus("both", 2, CacheItem.Status.DOWNLOADED);
        other.setKeep("theirs", true);
        // both is in both maps, so the other's progress 2 and DOWNLOADED replace this map's
        // values; mine is kept, and theirs arrives kept.
        map.merge(other);
        assertEquals(2, map.getItem("both").progress2);
        assertEquals(CacheItem.Status.DOWNLOADED, map.getItem("both").status);
        assertEquals(CacheItem.Status.QUEUED, map.getItem("mine").status);
        assertTrue(map.isCached("theirs"));
    }

    @Test
    public void whatIsWrittenReadsBack() throws Exception {
        final AudioCacheMap map = new AudioCacheMap(2, null);
        map.setFileName("http://host/a.mp3", map.createFileName("http://host/a.mp3"));
        map.setProgressAndStatus("http://host/a.mp3", 30, CacheItem.Status.DOWNLOADED);
        map.setKeep("http://host/a.mp3", true);
        map.setStatus("http://host/b.mp3", CacheItem.Status.ERROR);
        final File file = folder.newFile();
        map.writeTo(file);

        // readFrom restores the written order a, b. The getItem and getFilePath calls below then
        // touch b and then a, which leaves b least recently used; b has no file name, so evicting
        // it starts no delete task.
        final AudioCacheMap read = AudioCacheMap.readFrom(file);
        assertEquals(CacheItem.Status.ERROR, read.getItem("http://host/b.mp3").status);
        final CacheItem item = read.getItem("http://host/a.mp3");
        // Both paths are built from the same directory, so equal paths show that the file name
        // survived.
        assertEquals(map.getFilePath("http://host/a.mp3"), read.getFilePath("http://host/a.mp3"));
        assertEquals(CacheItem.Status.DOWNLOADED, item.status);
        assertEquals(30, item.progress2);
        assertTrue(item.keep);
        // the size came back too: a third item drops the least recently used, b
        read.setStatus("http://host/c.mp3", CacheItem.Status.READY);
        assertFalse(read.isTracked("http://host/b.mp3"));
    }
}
