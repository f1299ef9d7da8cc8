/*
 * Receives the outcome of one track-info fetch for a given audio item: a result goes to the
 * activity together with that item, and certain error codes record the failing URL on the
 * activity.
 */
package com.mivorio.dev540217.app737912;

final class TrackInfoFetchListener implements CacheInfoTask.FetchListener
{

    final Audio258196 activity;

    TrackInfoFetchListener(Audio258196 activity, AudioItem audioItem)
    {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    final AudioItem audioItem;

    @Override
    public final void onError(String url, int code)
    {
        // Only codes -3 and -1 keep the URL in lastBadHtml; all other codes are ignored.
        switch (code)
        {
            case -3:
            case -1:
                activity.lastBadHtml = url;
                break;
            default:
                break;
        }
    }

    @Override
    public final void onResult(TrackInfo2 info)
    {
        activity.showTrackInfo(audioItem, info);
    }
}
