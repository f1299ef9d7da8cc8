package com.mivorio.dev540217.app737912;

final class Audio258200InfoListener implements InfoCallback {
    final Audio258200 this$0;

    private final AudioItem item;

    Audio258200InfoListener(final Audio258200 this$0, final AudioItem val$item) {
        super();
        this.this$0 = this$0;
        this.item = val$item;
    }

    @Override
    public final void onInfoLoaded(final TrackInfo trackInfo) {
        // Dialog 3 is removed and the old info cleared before new values are set.
        this.this$0.removeDialog(3);
        this.this$0.clearTrackInfo();
        this.this$0.trackInfoTitle = this.item.title;
        // A null result blanks artist, album and year, so values from a previous track are never
        // shown.
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        }
        else {
            this.this$0.trackInfoYear = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoArtist = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.item.description;
        // Fields and views are filled before setupTrackInfoDialog and showDialog(2), so the dialog
        // opens with this item's data.
        this.this$0.updateTrackInfoViews();
        this.this$0.showingTrackInfo = true;
        this.this$0.setupTrackInfoDialog();
        this.this$0.showDialog(2);
    }
}
