/*
 * Passes the result of a CacheInfoTask fetch for one AudioItem to an Audio258189 activity. A
 * result goes to showTrackInfo with the stored item; error codes -3 and -1 store the failing URL
 * in lastBadHtml.
 */
package com.mivorio.dev540217.app737912;

final class Audio258189FetchListener
  implements CacheInfoTask.FetchListener
{
  final Audio258189 activity;
  final AudioItem item;

  Audio258189FetchListener(Audio258189 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onResult(TrackInfo2 info)
  {
    activity.showTrackInfo(item, info);
  }

  @Override
  public final void onError(String url, int code)
  {
    // Only codes -3 and -1 fall through to keep the URL; every other error code is ignored.
    switch (code)
    {
    default:
      return;
    case -3:
    case -1:
    }
    activity.lastBadHtml = url;
  }
}
