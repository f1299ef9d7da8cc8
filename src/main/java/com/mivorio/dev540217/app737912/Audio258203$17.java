package com.mivorio.dev540217.app737912;

/**
 * Fills the owner's track fields from the TrackInfo, using blanks when it is null, and then shows
 * dialog 2.
 */
final class Audio258203$17 implements InfoListener
{
    final Audio258203                   owner;
    final AudioItem item;

    Audio258203$17( Audio258203 owner, AudioItem item )
    {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void onInfo( TrackInfo ti )
    {
        // Dialog 3 is removed first. Dialog 2 is shown last, only after the views are updated and
        // trackInfoReady is set.
        owner.removeDialog( 3 );
        owner.resetTrackInfo();
        owner.trackTitle = item.title;
        if ( ti != null )
        {
            owner.trackArtist = ti.artist;
            owner.trackAlbum = ti.album;
            owner.trackYear = ti.year;
        }
        else
        {
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackYear = "";
        }
        owner.trackNotes = "";
        owner.trackDescription = item.description;
        owner.updateTrackInfoViews();
        owner.trackInfoReady = true;
        owner.prepareTrackInfoDialog();
        owner.showDialog( 2 );
    }
}
