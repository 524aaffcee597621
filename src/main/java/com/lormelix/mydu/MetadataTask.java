package com.lormelix.mydu;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's state from its server's /7.html stats page. Execute it with the stream's
 * source URL; the page is at the same scheme, host and port. The listener hears on the main
 * thread: onResult with the parsed page, or, when the page is not a stats page (-3) or cannot be
 * read (-1), onFailure(source, code) and then onResult(DataResult.empty()), so a waiting dialog
 * always closes.
 */
final class MetadataTask extends TrackInfoTask<String, DataResult> {

    interface ResultListener {
        void onResult(DataResult result);

        /**
         * @param source The stream source that failed.
         * @param code -3 for a page that is not a stats page, -1 for an I/O failure.
         */
        void onFailure(String source, int code);
    }

    static final int NOT_STATS_PAGE = -3;
    static final int IO_FAILURE = -1;
    private static final int TIMEOUT_MS = 15000;

    private final ResultListener listener;
    private String source;
    private int failure;

    MetadataTask(ResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected DataResult doInBackground(String... sources) {
        source = sources[0];
        try {
            URL url = new URL(source);
            URL statsUrl = new URL(url.getProtocol(), url.getHost(), url.getPort(), "/7.html");
            DataResult result = DataResult.parse(read(statsUrl));
            if (result == null) {
                failure = NOT_STATS_PAGE;
            }
            return result;
        }
        catch (IOException e) {
            failure = IO_FAILURE;
            return null;
        }
    }

    @Override
    protected void onPostExecute(DataResult result) {
        if (result != null) {
            listener.onResult(result);
        }
        else {
            listener.onFailure(source, failure);
            listener.onResult(DataResult.empty());
        }
    }

    private static String read(URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // SHOUTcast servers send the stream, not the page, to clients that are not browsers.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            InputStream in = connection.getInputStream();
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
                return out.toString("UTF-8");
            }
            finally {
                in.close();
            }
        }
        finally {
            connection.disconnect();
        }
    }
}
