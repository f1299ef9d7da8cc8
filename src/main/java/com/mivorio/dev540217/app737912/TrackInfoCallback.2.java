package com.mivorio.dev540217.app737912;

final class TrackInfoCallback
    implements InfoCallback
{

    final Audio258196 activity;

    TrackInfoCallback(Audio258196 activity, AudioItem audioItem)
    {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    final AudioItem audioItem;

    @Override
    public final void onInfoLoaded(TrackInfo trackinfo)
    {
        // Removes dialog 3 before the fields are refilled and dialog 2 is shown.
        activity.removeDialog(3);
        activity.resetTrackInfoState();
        activity.trackInfoTitle = audioItem.title;
        // Without info, the fields are set to empty strings rather than null. trackInfoShoutcast
        // is always cleared.
        if(trackinfo != null)
        {
            activity.trackInfoArtist = trackinfo.artist;
            activity.trackInfoAlbum = trackinfo.album;
            activity.trackInfoYear = trackinfo.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = audioItem.description;
        activity.prepareTrackInfoDisplay();
        // showingTrackInfo is set before the menu refresh, so the refresh sees it as true.
        activity.showingTrackInfo = true;
        activity.refreshTrackInfoMenu();
        activity.showDialog(2);
    }
}
