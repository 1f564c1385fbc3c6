/*
 * Handles each request on the IntentService worker thread. When OVERWRITE is not set and TO_PATH
 * already exists, it reports DOWNLOADED at once. Otherwise it opens an HTTP connection, turns a
 * non-2xx answer or a listed MIME type into ERROR, and streams the body into TO_PATH plus ".part",
 * sending DOWNLOADING and then one PROGRESS per buffer written. It ends with DOWNLOADED after the
 * rename, or with CANCELLED or ERROR. The volatile stopped flag is the only state shared with the
 * main thread: onDestroy sets it and the copy loop reads it.
 */
package com.lorbelia.awasjatuhcinta;

import android.app.IntentService;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads FROM_URI over HTTP(S) into TO_PATH, one request at a time on a worker thread. The
 * bytes go to a temporary file beside TO_PATH, which is moved there once complete. Each step is
 * broadcast locally with all the extras of the request.
 */
public class FileDownloader extends IntentService {

    // set when the service is stopped; a download under way then ends as CANCELLED
    private volatile boolean stopped;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        if(null == intent) {
            return;
        }
        final String fromUri = intent.getStringExtra("com.lorbelia.awasjatuhcinta.extra.FROM_URI");
        final String toPath = intent.getStringExtra("com.lorbelia.awasjatuhcinta.extra.TO_PATH");
        final File file = new File(toPath);
        // Without OVERWRITE a file already there is kept and counts as downloaded.
        if(!intent.getBooleanExtra("com.lorbelia.awasjatuhcinta.extra.OVERWRITE", false) && file.exists()) {
            send(broadcastIntent(intent, "com.lorbelia.awasjatuhcinta.FileDownloader.broadcast.DOWNLOADED")
                    .putExtra("com.lorbelia.awasjatuhcinta.extra.TO_PATH", toPath));
            return;
        }
        // The partial file sits in the target's directory, so TO_PATH only ever names a complete
        // file; the rename below puts it in place.
        final File tempFile = new File(toPath + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            final String acceptHeader = intent.getStringExtra("com.lorbelia.awasjatuhcinta.extra.ACCEPT_HEADER");
            if(null != acceptHeader) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            // getResponseCode sends the request, so the Accept header has to be set before this
            // call.
            final int responseCode = connection.getResponseCode();
            final String contentType = connection.getContentType();
            final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(
                    "com.lorbelia.awasjatuhcinta.extra.UNACCEPTABLE_MIME_TYPES");
            // Any status outside 200 to 299 ends the request; for example a 304 answer is
            // broadcast as ERROR with "HTTP 304 Not Modified".
            if(responseCode < 200 || responseCode > 299) {
                sendError(intent, "HTTP " + responseCode + " " + connection.getResponseMessage());
                return;
            }
            // Parameters and case are dropped before the lookup, so "Audio/MPEG; charset=x" is
            // checked as "audio/mpeg"; list entries only match in that lowercase form.
            if(null != contentType && null != unacceptableMimeTypes
                    && unacceptableMimeTypes.contains(contentType.split(";")[0].trim().toLowerCase())) {
                sendError(intent, "Unacceptable content type " + contentType);
                return;
            }
            // This is -1 when the server sends no length, so TOTAL_BYTES in PROGRESS can be -1.
            final long totalBytes = connection.getContentLengthLong();
            // Putting TO_PATH after the copied request extras replaces it, so DOWNLOADING and
            // PROGRESS name the partial file.
            send(broadcastIntent(intent, "com.lorbelia.awasjatuhcinta.FileDownloader.broadcast.DOWNLOADING")
                    .putExtra("com.lorbelia.awasjatuhcinta.extra.TO_PATH", tempFile.getPath()));
            long progressBytes = 0;
            try(InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(tempFile)) {
                final byte[] buffer = new byte[8192];
                int count;
                // stopped is tested before each read, so a stop takes effect between chunks and no
                // further read is made after it.
                while(!stopped && -1 != (count = in.read(buffer))) {
                    out.write(buffer, 0, count);
                    // Reads may return fewer than 8192 bytes, so progressBytes is a running total:
                    // reads of 8192 and 100 report 8192, then 8292.
                    progressBytes += count;
                    send(broadcastIntent(intent, "com.lorbelia.awasjatuhcinta.FileDownloader.broadcast.PROGRESS")
                            .putExtra("com.lorbelia.awasjatuhcinta.extra.PROGRESS_BYTES", progressBytes)
                            .putExtra("com.lorbelia.awasjatuhcinta.extra.TOTAL_BYTES", totalBytes)
                            .putExtra("com.lorbelia.awasjatuhcinta.extra.TO_PATH", tempFile.getPath()));
                }
            }
            // The streams are closed by this point, so the partial file can be deleted.
            if(stopped) {
                tempFile.delete();
                send(broadcastIntent(intent, "com.lorbelia.awasjatuhcinta.FileDownloader.broadcast.CANCELLED"));
            }
            else if(tempFile.renameTo(file)) {
                send(broadcastIntent(intent, "com.lorbelia.awasjatuhcinta.FileDownloader.broadcast.DOWNLOADED")
                        .putExtra("com.lorbelia.awasjatuhcinta.extra.TO_PATH", toPath));
            }
            else {
                tempFile.delete();
                sendError(intent, "Unable to move the download to " + toPath);
            }
        } catch (IOException exc) {
            tempFile.delete();
            sendError(intent, exc.toString());
        } finally {
            // The finally block also runs on the early returns after the status and type checks.
            if(null != connection) {
                connection.disconnect();
            }
        }
    }

    @Override
    public void onDestroy() {
        // onDestroy runs on the main thread; because the field is volatile, the worker sees the
        // change.
        stopped = true;
        super.onDestroy();
    }

    private Intent broadcastIntent(@NonNull Intent request, @NonNull String action) {
        final Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Every request extra is copied first, so a receiver can tell which request a broadcast
        // belongs to; a putExtra afterwards overrides the copied value.
        intent.putExtras(request);
        return intent;
    }

    private void sendError(@NonNull Intent request, @NonNull String errorMessage) {
        send(broadcastIntent(request, "com.lorbelia.awasjatuhcinta.FileDownloader.broadcast.ERROR")
                .putExtra("com.lorbelia.awasjatuhcinta.extra.ERROR_MESSAGE", errorMessage));
    }

    /**
     * Local broadcasts reach only receivers registered in this app.
     */
    private void send(@NonNull Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
