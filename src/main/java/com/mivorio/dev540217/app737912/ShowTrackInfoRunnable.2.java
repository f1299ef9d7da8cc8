package com.mivorio.dev540217.app737912;

/**
 * Shows the item's own title and description with all other info fields empty.
 */
final class ShowTrackInfoRunnable
    implements Runnable
{

    final Audio258196 activity;

    ShowTrackInfoRunnable(Audio258196 activity, AudioItem audioItem)
    {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    final AudioItem audioItem;

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.resetTrackInfoState();
        // The menu is refreshed before showingTrackInfo is set to true, which differs from
        // TrackInfoCallback.
        activity.refreshTrackInfoMenu();
        activity.trackInfoTitle = audioItem.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = audioItem.description;
        activity.prepareTrackInfoDisplay();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
