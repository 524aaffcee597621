/*
 * Downloads files on the IntentService worker thread, one queued request at a time, and reports
 * each outcome with local broadcasts. A CANCEL is recorded in cancelledUris from onStartCommand on
 * the main thread, so a download already running sees it between reads. The download opens the
 * connection, rejects non-2xx status codes and refused content types, and copies the body while
 * sending throttled progress. It then deletes the target file on any outcome other than
 * DOWNLOADED. onDestroy sets a flag that cancels every URI at once.
 */
package com.lormelix.mydu;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH one request at a time, sending the ACCEPT_HEADER and refusing the
 * UNACCEPTABLE_MIME_TYPES. It broadcasts DOWNLOADING, PROGRESS (PROGRESS_BYTES, TOTAL_BYTES) and
 * then one of DOWNLOADED, CANCELLED or ERROR (with ERROR_MESSAGE when there is one), each carrying
 * the request's extras (FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME, AUTOPLAY, AUTOPLAY_INTENT).
 * CANCEL is acted on in onStartCommand, as the worker may be busy with the download it cancels.
 */
public class FileDownloader extends IntentService {

    private static final String ACTION_CANCEL = "com.lormelix.mydu.FileDownloader.action.CANCEL";

    /**
     * URIs cancelled while queued or running. A URI leaves the set when the worker reaches its
     * CANCEL request, as every request queued before that one has then been dropped.
     */
    private final Set<String> cancelledUris =
            Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
    /**
     * This flag is written on the main thread by onDestroy and read in the worker's copy loop;
     * volatile makes the write visible there.
     */
    private volatile boolean destroyed;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This check runs before the intent is queued. Otherwise the cancel would wait behind the
        // very download it is meant to stop.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())
                && intent.getStringExtra("com.lormelix.mydu.extra.FROM_URI") != null) {
            cancelledUris.add(intent.getStringExtra("com.lormelix.mydu.extra.FROM_URI"));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String uri = intent.getStringExtra("com.lormelix.mydu.extra.FROM_URI");
        // Requests run in order, so when the CANCEL itself is reached every earlier request for
        // that URI is finished; clearing the entry lets a later request for the same URI download
        // normally.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            if (uri != null)
                cancelledUris.remove(uri);
        } else if (uri != null) {
            download(intent, uri, new File(intent.getStringExtra("com.lormelix.mydu.extra.TO_PATH")));
        }
    }

    private boolean isCancelled(String uri) {
        return destroyed || cancelledUris.contains(uri);
    }

    private void download(Intent request, String uri, File file) {
        // The result stays ERROR for a non-2xx code, a refused content type (with no message) or
        // an IOException.
        String result = "ERROR";
        String errorMessage = null;
        HttpURLConnection connection = null;
        try {
            if (isCancelled(uri)) {
                result = "CANCELLED";
            } else {
                connection = (HttpURLConnection) new URL(uri).openConnection();
                connection.setConnectTimeout(30000);
                connection.setReadTimeout(30000);
                String accept = request.getStringExtra("com.lormelix.mydu.extra.ACCEPT_HEADER");
                if (accept != null)
                    connection.setRequestProperty("Accept", accept);
                int code = connection.getResponseCode();
                // The status code divided by 100 must be 2, so 206 passes and 404 fails with the
                // message "404 Not Found".
                if (code / 100 != 2) {
                    errorMessage = code + " " + connection.getResponseMessage();
                } else if (isAcceptable(connection.getContentType(), request.getStringArrayListExtra(
                        "com.lormelix.mydu.extra.UNACCEPTABLE_MIME_TYPES"))) {
                    send(request, "DOWNLOADING", null);
                    result = copy(request, uri, connection, file) ? "DOWNLOADED" : "CANCELLED";
                }
            }
        } catch (IOException e) {
            errorMessage = e.getMessage();
        } finally {
            if (connection != null)
                connection.disconnect();
        }
        // This also removes a file that was at TO_PATH before the request, when the request was
        // cancelled before connecting or failed.
        if (!"DOWNLOADED".equals(result))
            file.delete();
        send(request, result, errorMessage);
    }

    private static boolean isAcceptable(String contentType, List<String> unacceptable) {
        if (contentType != null && unacceptable != null) {
            // Parameters are stripped before comparing, ignoring case: "Audio/MPEG; charset=x"
            // matches a refused "audio/mpeg". A null content type or null list accepts the
            // download.
            String type = contentType.split(";")[0].trim();
            for (String refused : unacceptable) {
                if (refused.equalsIgnoreCase(type))
                    return false;
            }
        }
        return true;
    }

    /**
     * Returns false when cancelled part way. PROGRESS goes out at most every 250 ms.
     */
    private boolean copy(Intent request, String uri, HttpURLConnection connection, File file) throws IOException {
        // This is -1 when the server gives no length, and TOTAL_BYTES then carries -1.
        long total = connection.getContentLength();
        long bytes = 0;
        long lastProgress = 0;
        byte[] buffer = new byte[8192];
        try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
            int n;
            while ((n = in.read(buffer)) >= 0) {
                // Cancellation is checked after each read, so it takes effect once the current
                // blocking read returns, which can take up to the 30 s read timeout.
                if (isCancelled(uri))
                    return false;
                out.write(buffer, 0, n);
                bytes += n;
                long now = System.currentTimeMillis();
                // lastProgress starts at 0, so the first chunk always sends PROGRESS.
                if (now - lastProgress >= 250) {
                    lastProgress = now;
                    Intent progress = new Intent("com.lormelix.mydu.FileDownloader.broadcast.PROGRESS");
                    progress.putExtra("com.lormelix.mydu.extra.PROGRESS_BYTES", bytes);
                    progress.putExtra("com.lormelix.mydu.extra.TOTAL_BYTES", total);
                    send(request, progress);
                }
            }
        }
        return true;
    }

    private void send(Intent request, String result, String errorMessage) {
        Intent message = new Intent("com.lormelix.mydu.FileDownloader.broadcast." + result);
        if (errorMessage != null)
            message.putExtra("com.lormelix.mydu.extra.ERROR_MESSAGE", errorMessage);
        send(request, message);
    }

    private void send(Intent request, Intent message) {
        message.addCategory(Intent.CATEGORY_DEFAULT);
        // The request's extras are copied into every broadcast, so receivers can tell which
        // FROM_URI and TO_PATH a message is about.
        message.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(message);
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }
}
