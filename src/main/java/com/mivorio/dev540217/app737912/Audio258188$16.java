package com.mivorio.dev540217.app737912;

final class Audio258188$16
  implements CacheInfoTask.FetchListener
{
  final Audio258188 activity;
  final AudioItem item;

  Audio258188$16(Audio258188 activity, AudioItem item)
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
  public final void onError(String html, int code)
  {
    // Only codes -3 and -1 fall through to keep the HTML; every other error code is ignored.
    switch (code)
    {
    default:
      return;
    case -3:
    case -1:
    }
    activity.lastBadHtml = html;
  }
}
