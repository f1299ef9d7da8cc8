/*
 * Builds a TrackInfo from a MediaMetadataRetriever off the main thread and passes it to the
 * InfoCallback. A source that can't be opened still yields a TrackInfo.
 */
package com.mivorio.dev540217.app737912;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a track from its path or URL (MediaMetadataRetriever takes both).
 */
public class FileTrackInfoTask extends TrackInfoTask<String, TrackInfo> {
    private final InfoCallback callback;

    public FileTrackInfoTask(InfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... paths) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(paths[0]);
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            // setDataSource reports an unreadable source with a runtime exception, caught here so
            // the callback gets a TrackInfo built from null instead of no call at all.
            return new TrackInfo(null);
        } finally {
            try {
                // release runs on every path so the retriever's native resources are freed. The
                // IOException it can declare is ignored because the tags have already been read by
                // then.
                retriever.release();
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onInfoLoaded(info);
    }
}
