/*
 * Tests FileDownloader and AudioCacheUpdater against a local HttpServer. It covers downloads
 * landing in the cache with DOWNLOADED broadcasts and autoplay, a 404 or an HTML reply giving
 * ERROR and no file, the ALREADY_IN_CACHE shortcut unless OVERWRITE is set, cancellation when the
 * downloader is destroyed mid-request, recording into the cache file current when the download was
 * queued, and an updater ERROR when its file cannot be written. The server handler reads songA,
 * songB and stoppedOnRequest, so tests change replies by setting those fields.
 */
package com.lorbelia.awasjatuhcinta;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.IntentServiceController;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class FileDownloaderTest extends AudioCacheTestBase {

    private HttpServer server;
    private String base;
    /**
     * Not final so a test can swap the body served for every .mp3 path other than /b.mp3.
     */
    private byte[] songA = {1, 2, 3, 4, 5};
    private final byte[] songB = {9, 8, 7};
    /**
     * Volatile because the server thread reads it; when set, the handler destroys that downloader
     * before answering.
     */
    private volatile FileDownloader stoppedOnRequest;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free loopback port, read back into base once the server
        // starts.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Paths ending in .mp3 get audio/mpeg (songB for /b.mp3, songA otherwise) and all others
        // get an HTML page; /missing.mp3 sends songA but with status 404.
        server.createContext("/", exchange -> {
            final String path = exchange.getRequestURI().getPath();
            byte[] body = "<html>not audio</html>".getBytes();
            int code = 200;
            String type = "text/html";
            if(path.endsWith(".mp3")) {
                body = path.equals("/b.mp3") ? songB : songA;
                type = "audio/mpeg";
            }
            if(path.equals("/missing.mp3")) {
                code = 404;
            }
            if(null != stoppedOnRequest) {
                stoppedOnRequest.onDestroy();
            }
            exchange.getResponseHeaders().add("Content-Type", type);
            // The exact body length is sent, so the reply has a fixed Content-Length.
            exchange.sendResponseHeaders(code, body.length);
            try(OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void downloadsIntoTheCacheAndAutoplays() throws Exception {
        final PendingIntent autoplay = PendingIntent.getBroadcast(application, 0,
                new Intent("autoplay"), PendingIntent.FLAG_IMMUTABLE);
        final Intent download = new Intent("com.lorbelia.awasjatuhcinta.AudioCache.action.DOWNLOAD");
        download.putExtra("com.lorbelia.awasjatuhcinta.extra.FROM_URI", base + "/a.mp3");
        download.putExtra("com.lorbelia.awasjatuhcinta.extra.AUTOPLAY", true);
        download.putExtra("com.lorbelia.awasjatuhcinta.extra.AUTOPLAY_INTENT", autoplay);
        // The autoplay download goes through the controller with its own intent and start id 10,
        // and a plain download of b.mp3 is queued beside it.
        controller.withIntent(download).startCommand(0, 10);
        send("DOWNLOAD", "FROM_URI", base + "/b.mp3");
        runServices();

        assertArrayEquals(songA, Files.readAllBytes(new File(service.getFilePath(base + "/a.mp3")).toPath()));
        assertArrayEquals(songB, Files.readAllBytes(new File(service.getFilePath(base + "/b.mp3")).toPath()));
        int downloaded = 0;
        for(Intent intent : broadcasts) {
            if(intent.getAction().equals("com.lorbelia.awasjatuhcinta.AudioCache.broadcast.DOWNLOADED")) {
                downloaded++;
            }
        }
        // One DOWNLOADED broadcast per URL, two in all.
        assertEquals(2, downloaded);
        assertTrue(service.isCached(base + "/a.mp3"));
        assertTrue(service.isCached(base + "/b.mp3"));
        // Only a.mp3 asked for autoplay, so its PendingIntent broadcast is expected first among
        // those the shadow records.
        assertEquals("autoplay", shadowOf(application).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void httpFailureAndHtmlGiveErrorAndNoFile() throws Exception {
        for(String uri : new String[] {base + "/missing.mp3", base + "/page"}) {
            // Broadcasts are cleared each round so received sees only this URI's ERROR.
            broadcasts.clear();
            send("DOWNLOAD", "FROM_URI", uri);
            runServices();
            assertEquals(uri, received("ERROR").getStringExtra("com.lorbelia.awasjatuhcinta.extra.FILE"));
            assertTrue(received("ERROR").hasExtra("com.lorbelia.awasjatuhcinta.extra.ERROR_MESSAGE"));
            assertEquals(CacheItem.Status.ERROR, service.getCacheItem(uri).status);
            assertFalse(new File(service.getFilePath(uri)).exists());
            assertFalse(service.isCached(uri));
        }
    }

    @Test
    public void aDownloadedKeyIsAlreadyInCacheUnlessOverwritten() throws Exception {
        send("DOWNLOAD", "FROM_URI", base + "/a.mp3");
        runServices();
        send("DOWNLOAD", "FROM_URI", base + "/a.mp3");
        // A key already downloaded starts no downloader; the service answers ALREADY_IN_CACHE
        // itself and leaves the foreground.
        assertNull(nextService());
        idle();
        assertEquals(service.getFilePath(base + "/a.mp3"),
                received("ALREADY_IN_CACHE").getStringExtra("com.lorbelia.awasjatuhcinta.extra.TO_PATH"));
        assertTrue(shadowOf(service).isForegroundStopped());

        // A new body lets the overwritten file be told apart from the first download.
        songA = new byte[] {6, 6};
        send("DOWNLOAD", "FROM_URI", base + "/a.mp3", "OVERWRITE", true);
        runServices();
        assertArrayEquals(songA, Files.readAllBytes(new File(service.getFilePath(base + "/a.mp3")).toPath()));
    }

    @Test
    public void aStoppedDownloadIsCancelled() throws Exception {
        send("DOWNLOAD", "FROM_URI", base + "/a.mp3");
        // The downloader is built by hand from the queued intent so the handler can hold this
        // instance before handleIntent sends the request.
        final IntentServiceController<FileDownloader> downloader =
                Robolectric.buildIntentService(FileDownloader.class, nextService()).create();
        stoppedOnRequest = downloader.get();
        downloader.handleIntent();
        idle();
        assertEquals(CacheItem.Status.CANCELLED, service.getCacheItem(base + "/a.mp3").status);
        final File file = new File(service.getFilePath(base + "/a.mp3"));
        assertFalse(file.exists());
        // A cancelled download leaves neither the final file nor its .part file behind.
        assertFalse(new File(file.getPath() + ".part").exists());
    }

    @Test
    public void aDownloadForAnotherCacheFileIsRecordedThere() throws Exception {
        service.setCache("updater-a", false);
        send("DOWNLOAD", "FROM_URI", base + "/a.mp3");
        // The cache switches to updater-b before the queued download runs, yet the result must
        // land in updater-a, where it was requested.
        service.setCache("updater-b", false);
        runServices();
        assertEquals(base + "/a.mp3",
                received("DOWNLOADED").getStringExtra("com.lorbelia.awasjatuhcinta.extra.FROM_URI"));
        assertFalse(service.isTracked(base + "/a.mp3"));

        service.setCache("updater-a", false);
        assertTrue(service.isCached(base + "/a.mp3"));
        assertArrayEquals(songA, Files.readAllBytes(new File(service.getFilePath(base + "/a.mp3")).toPath()));
    }

    @Test
    public void anUpdaterThatCannotWriteSendsError() throws Exception {
        // A directory at the cache file's path keeps the updater from writing it.
        assertTrue(application.getFileStreamPath("updater-unwritable").mkdirs());
        final Intent update = new Intent("com.lorbelia.awasjatuhcinta.AudioCacheUpdater.action.SET_DOWNLOADED",
                null, application, AudioCacheUpdater.class);
        update.putExtra("com.lorbelia.awasjatuhcinta.extra.AUDIO_CACHE_FILENAME", "updater-unwritable");
        update.putExtra("com.lorbelia.awasjatuhcinta.extra.KEY", base + "/a.mp3");
        update.putExtra("com.lorbelia.awasjatuhcinta.extra.PATH", "/x/a");
        application.startService(update);
        runServices();
        // The updater's ERROR is expected as the last broadcast.
        final Intent error = broadcasts.get(broadcasts.size() - 1);
        assertEquals("com.lorbelia.awasjatuhcinta.AudioCacheUpdater.broadcast.ERROR", error.getAction());
        assertEquals(base + "/a.mp3", error.getStringExtra("com.lorbelia.awasjatuhcinta.extra.KEY"));
    }
}
