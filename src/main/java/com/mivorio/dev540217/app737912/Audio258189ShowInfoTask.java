/*
 * Runnable posted to the activity that fills the track info fields from the AudioItem alone and
 * then opens dialog 2.
 */
package com.mivorio.dev540217.app737912;

final class Audio258189ShowInfoTask
  implements Runnable
{
  final Audio258189 activity;
  final AudioItem item;

  Audio258189ShowInfoTask(Audio258189 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run()
  {
    // Fallback when no info is available: it shows only the item's title and description, with the
    // other fields blank.
    activity.removeDialog(3);
    activity.clearTrackInfoFields();
    // Unlike the info listener, dialog 2 is dropped before the fields are filled. Every field is
    // still set before showDialog(2) runs.
    activity.prepareTrackInfoDialog();
    activity.trackInfoTitle = item.title;
    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoYear = "";
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    activity.updateTrackInfoViews();
    activity.showingTrackInfo = true;
    activity.showDialog(2);
  }
}
