/*
 * Runs when a tag lookup for one item completes. The lookup state is reset and every field is
 * written before updateTrackInfoViews and prepareTrackInfoDialog, so showDialog(2) runs last with
 * all values in place. The title and description always come from the item, and the status field
 * is always blank.
 */
package com.mivorio.dev540217.app737912;

/**
 * Fills the owner's track fields from the TrackInfo, using blanks when it is null, and then shows
 * dialog 2.
 */
final class Audio258203InfoListener implements InfoCallback
{
    final Audio258203                   owner;
    final AudioItem item;

    Audio258203InfoListener( Audio258203 owner, AudioItem item )
    {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void onInfoLoaded( TrackInfo ti )
    {
        // Dialog 3 is removed first. Dialog 2 is shown last, only after the views are updated and
        // showingTrackInfo is set.
        owner.removeDialog( 3 );
        owner.resetTrackInfo();
        owner.trackInfoTitle = item.title;
        if ( ti != null )
        {
            owner.trackInfoArtist = ti.artist;
            owner.trackInfoAlbum = ti.album;
            owner.trackInfoYear = ti.year;
        }
        else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.prepareTrackInfoDialog();
        owner.showDialog( 2 );
    }
}
