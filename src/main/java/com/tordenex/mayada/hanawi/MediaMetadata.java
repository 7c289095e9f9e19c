package com.tordenex.mayada.hanawi;

import android.media.MediaMetadataRetriever;

/**
 * The tags of a track; a tag the file does not have is null.
 */
final class MediaMetadata {

    final String title;
    final String album;
    final String artist;
    final String year;

    /**
     * Reads the tags from a retriever whose data source is set.
     */
    MediaMetadata(MediaMetadataRetriever retriever) {
        title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
    }
}
