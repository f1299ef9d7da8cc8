package com.mivorio.dev540217.app737912;

import android.os.AsyncTask;

/**
 * A track-info lookup for the track-info dialog: a track's tags (AssetTrackInfoTask,
 * FileTrackInfoTask) or a live stream's status (CacheInfoTask). It works in the background and
 * reports on the UI thread; a cancelled task reports nothing.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
