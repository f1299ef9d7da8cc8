package com.mivorio.dev540217.app737912;

final class Audio258189InfoListener
  implements InfoCallback
{
  final Audio258189 activity;
  final AudioItem item;

  Audio258189InfoListener(Audio258189 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onInfoLoaded(TrackInfo info)
  {
    // Info listener for one item: artist, album and year come from the TrackInfo, while title and
    // description always come from the item. Steps run in a fixed order: dialog 3 is removed,
    // fields cleared and filled, then dialog 2 shown.
    activity.removeDialog(3);
    // Clears the fields first so nothing from a previous track survives. A null info still opens
    // the dialog, with artist, album and year blank.
    activity.clearTrackInfoFields();
    activity.trackInfoTitle = item.title;
    if (info != null)
    {
      activity.trackInfoArtist = info.artist;
      activity.trackInfoAlbum = info.album;
      activity.trackInfoYear = info.year;
    }
    else
    {
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
    }
    // Tag info has no stream status, so the shoutcast text is always empty on this path.
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    activity.updateTrackInfoViews();
    activity.showingTrackInfo = true;
    // The dialog is prepared only after every field is set.
    activity.prepareTrackInfoDialog();
    activity.showDialog(2);
  }
}
