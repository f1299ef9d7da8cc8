/*
 * Holds four text tags read from a MediaMetadataRetriever whose data source is already set.
 */
package com.mivorio.dev540217.app737912;

import android.media.MediaMetadataRetriever;

/**
 * The tags of a bundled or local track, as AssetTrackInfoTask and FileTrackInfoTask read them.
 * A tag the track doesn't have, or a track that can't be read, leaves its field null.
 */
public class TrackInfo {
    public final String title;
    public final String artist;
    public final String album;
    /**
     * The year is the raw tag text and is not parsed.
     */
    public final String year;

    /** Reads the tags of the retriever's data source; null reads none. */
    TrackInfo(MediaMetadataRetriever retriever) {
        // extractMetadata gives null for a tag the source lacks. A null retriever still produces
        // an instance, with every field null.
        title = retriever == null ? null : retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        artist = retriever == null ? null : retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = retriever == null ? null : retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        year = retriever == null ? null : retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
    }
}
