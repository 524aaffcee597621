package com.lormelix.mydu;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote file. Execute it with the file's URL; the listener gets the
 * TrackInfo, or null when the file cannot be read.
 */
final class RemoteMetadataTask extends TrackInfoTask<String, TrackInfo> {

    private final TrackInfoListener listener;

    RemoteMetadataTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // A URL takes the (uri, headers) form; the plain path form is for local files.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return new TrackInfo(retriever);
        }
        catch (RuntimeException e) {
            // The retriever throws on a source it cannot read.
            e.printStackTrace();
            return null;
        }
        finally {
            try {
                retriever.release();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        listener.onTrackInfo(trackInfo);
    }
}
