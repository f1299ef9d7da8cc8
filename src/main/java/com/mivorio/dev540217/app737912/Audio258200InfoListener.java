/*
 * Callback that turns a TrackInfo loaded for one AudioItem into the track info fields of the
 * owning Audio258200 and then opens dialog 2. Title and description always come from the item
 * captured at construction, and artist, album and year come from the result. showingTrackInfo is
 * raised before the dialog is set up.
 */
package com.mivorio.dev540217.app737912;

final class Audio258200InfoListener implements InfoCallback {
    final Audio258200 owner;

    private final AudioItem item;

    Audio258200InfoListener(final Audio258200 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onInfoLoaded(final TrackInfo trackInfo) {
        // Dialog 3 is removed and the old info cleared before new values are set.
        this.owner.removeDialog(3);
        this.owner.clearTrackInfo();
        this.owner.trackInfoTitle = this.item.title;
        // A null result blanks artist, album and year, so values from a previous track are never
        // shown.
        if (trackInfo != null) {
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
        }
        else {
            this.owner.trackInfoYear = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoArtist = "";
        }
        // Blanked on every call; no stream status is taken from trackInfo on this path.
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        // Fields and views are filled before setupTrackInfoDialog and showDialog(2), so the dialog
        // opens with this item's data.
        this.owner.updateTrackInfoViews();
        this.owner.showingTrackInfo = true;
        this.owner.setupTrackInfoDialog();
        this.owner.showDialog(2);
    }
}
