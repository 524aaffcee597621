package com.lormelix.mydu;

import android.media.MediaMetadataRetriever;

/**
 * The tags of a track file. A tag the file does not have is null.
 */
final class TrackInfo {

    final String artist;
    final String album;
    final String year;

    /**
     * Reads the tags from a retriever whose data source is set.
     */
    TrackInfo(MediaMetadataRetriever retriever) {
        artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
    }
}
