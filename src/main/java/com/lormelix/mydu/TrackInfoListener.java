package com.lormelix.mydu;

/**
 * Receives the tags read by AssetInfoTask or RemoteMetadataTask, on the main thread.
 */
interface TrackInfoListener {

    /**
     * @param trackInfo The tags read, or null when the source could not be read.
     */
    void onTrackInfo(TrackInfo trackInfo);
}
