/*
 * Needs no TrackInfo: the item alone supplies the title and description. It calls
 * prepareTrackInfoDialog before writing the fields, unlike the info listener, which calls it
 * after; in both, every field and showingTrackInfo are set before showDialog(2).
 */
package com.mivorio.dev540217.app737912;

/**
 * Shows dialog 2 with only the item's title and description and every other track field blank.
 */
final class Audio258203ShowInfoTask implements Runnable
{
    final Audio258203                   owner;
    final AudioItem item;

    Audio258203ShowInfoTask( Audio258203 owner, AudioItem item )
    {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void run()
    {
        // Dialog 3 is removed before dialog 2 is shown, and showingTrackInfo is set just before
        // showing it.
        owner.removeDialog( 3 );
        owner.resetTrackInfo();
        owner.prepareTrackInfoDialog();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.showDialog( 2 );
    }
}
