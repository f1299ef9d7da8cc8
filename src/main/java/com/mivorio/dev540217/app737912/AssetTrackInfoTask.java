/*
 * Reads the tags of one bundled track in the background with MediaMetadataRetriever and hands a
 * TrackInfo to an InfoCallback on the UI thread. If the retriever fails, a TrackInfo built from
 * null goes to the callback, so the caller gets a result on both paths.
 */
package com.mivorio.dev540217.app737912;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled track, opened with AssetManager.openFd, and closes the descriptor.
 */
public class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {
    private final InfoCallback callback;

    public AssetTrackInfoTask(InfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... assets) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // An asset opened with openFd can share a larger file with other assets, so only the
            // slice given by the start offset and the length is read.
            retriever.setDataSource(assets[0].getFileDescriptor(), assets[0].getStartOffset(), assets[0].getLength());
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            return new TrackInfo(null);
        } finally {
            try {
                // The retriever is released and the descriptor closed on both the success and the
                // failure path, because this task owns the descriptor that the caller opened.
                retriever.release();
                assets[0].close();
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onInfoLoaded(info);
    }
}
