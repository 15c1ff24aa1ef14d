/*
 * Downloads one file per request on the IntentService worker thread, taking queued requests in
 * order. onHandleIntent reads the URL, target path, optional Accept header and unwanted MIME types
 * from the extras. It checks the response code and content type, streams the body into TO_PATH
 * plus .part, then renames that file into place. Every broadcast is built by reply, which copies
 * FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME and the autoplay extras from the request, and onDestroy
 * sets cancelled, which the copy loop checks between buffers.
 */
package com.norverex.akurelatrisuaka;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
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
 * Downloads FROM_URI over HTTP into TO_PATH, one request at a time, and reports through local
 * broadcasts: DOWNLOADING, PROGRESS, then DOWNLOADED, CANCELLED or ERROR. The file is written
 * beside TO_PATH first and only moved there once complete.
 */
public class FileDownloader extends IntentService {

    /**
     * Set when the service is destroyed, which stops a download in progress.
     */
    private volatile boolean cancelled;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onDestroy() {
        // Set before super.onDestroy; it is never reset within this instance.
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        String url = intent.getStringExtra("com.norverex.akurelatrisuaka.extra.FROM_URI");
        String toPath = intent.getStringExtra("com.norverex.akurelatrisuaka.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.norverex.akurelatrisuaka.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.norverex.akurelatrisuaka.extra.UNACCEPTABLE_MIME_TYPES");
        // The .part suffix matches AudioCacheMap.createTempPath for a path that came from
        // getFilePath.
        File tempFile = new File(toPath + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            // getResponseCode performs the request; an unreachable host throws IOException, which
            // is handled below as ERROR.
            int responseCode = connection.getResponseCode();
            // Codes of 400 and above are refused before any file is created, so there is no part
            // file to remove.
            if (responseCode >= 400) {
                broadcastError(intent, "HTTP " + responseCode);
                // Returning here still runs the finally block, which disconnects.
                return;
            }
            String contentType = connection.getContentType();
            if ((contentType != null) && (unacceptableMimeTypes != null)
                    && unacceptableMimeTypes.contains(contentType.split(";")[0].trim().toLowerCase())) {
                broadcastError(intent, "Unacceptable type " + contentType);
                return;
            }
            // getContentLength returns -1 when the length is unknown, and that -1 is passed on as
            // TOTAL_BYTES.
            long totalBytes = connection.getContentLength();
            broadcast(intent, "com.norverex.akurelatrisuaka.FileDownloader.broadcast.DOWNLOADING");
            long currentBytes = 0;
            // Starting at 0 makes the first buffer always send a progress report.
            long lastProgressTime = 0;
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(tempFile)) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) > 0) {
                    // Checked before each buffer is written; on a cancel the part file is deleted,
                    // CANCELLED is sent and no ERROR follows.
                    if (cancelled) {
                        tempFile.delete();
                        broadcast(intent, "com.norverex.akurelatrisuaka.FileDownloader.broadcast.CANCELLED");
                        return;
                    }
                    out.write(buffer, 0, count);
                    currentBytes += count;
                    // At most two progress reports a second.
                    long now = System.currentTimeMillis();
                    // Example: buffers that arrive 0, 200, 600 and 900 ms after the first one send
                    // reports at 0 and 600 ms only.
                    if (now - lastProgressTime >= 500) {
                        lastProgressTime = now;
                        Intent progress = reply(intent, "com.norverex.akurelatrisuaka.FileDownloader.broadcast.PROGRESS");
                        progress.putExtra("com.norverex.akurelatrisuaka.extra.PROGRESS_BYTES", currentBytes);
                        progress.putExtra("com.norverex.akurelatrisuaka.extra.TOTAL_BYTES", totalBytes);
                        LocalBroadcastManager.getInstance(this).sendBroadcast(progress);
                    }
                }
            }
            // Both streams are closed by this point, so the part file is complete before it is
            // moved.
            File file = new File(toPath);
            // Any old file at TO_PATH is deleted first, because renameTo may not replace an
            // existing file.
            file.delete();
            if (!tempFile.renameTo(file)) {
                throw new IOException("Unable to move the download to " + toPath);
            }
            broadcast(intent, "com.norverex.akurelatrisuaka.FileDownloader.broadcast.DOWNLOADED");
        } catch (IOException e) {
            // Covers a failed connection, read, write or rename: the part file is removed and the
            // exception's text becomes ERROR_MESSAGE.
            tempFile.delete();
            broadcastError(intent, e.toString());
        } finally {
            if (connection != null) {
                // Disconnect runs on every path, including the early returns.
                connection.disconnect();
            }
        }
    }

    /**
     * A broadcast that carries back what the request tells of the download.
     */
    private static Intent reply(Intent request, String action) {
        // Callers add extras such as the progress counts to the intent returned here.
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.norverex.akurelatrisuaka.extra.FROM_URI", request.getStringExtra("com.norverex.akurelatrisuaka.extra.FROM_URI"));
        intent.putExtra("com.norverex.akurelatrisuaka.extra.TO_PATH", request.getStringExtra("com.norverex.akurelatrisuaka.extra.TO_PATH"));
        intent.putExtra("com.norverex.akurelatrisuaka.extra.AUDIO_CACHE_FILENAME", request.getStringExtra("com.norverex.akurelatrisuaka.extra.AUDIO_CACHE_FILENAME"));
        intent.putExtra("com.norverex.akurelatrisuaka.extra.AUTOPLAY", request.getBooleanExtra("com.norverex.akurelatrisuaka.extra.AUTOPLAY", false));
        // The cast selects the Parcelable overload of putExtra; when the request has no such
        // extra, null is put.
        intent.putExtra("com.norverex.akurelatrisuaka.extra.AUTOPLAY_INTENT", (Parcelable) request.getParcelableExtra("com.norverex.akurelatrisuaka.extra.AUTOPLAY_INTENT"));
        return intent;
    }

    private void broadcast(Intent request, String action) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply(request, action));
    }

    private void broadcastError(Intent request, String message) {
        Intent intent = reply(request, "com.norverex.akurelatrisuaka.FileDownloader.broadcast.ERROR");
        intent.putExtra("com.norverex.akurelatrisuaka.extra.ERROR_MESSAGE", message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
