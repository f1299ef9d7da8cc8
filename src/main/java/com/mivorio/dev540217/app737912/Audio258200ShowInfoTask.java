package com.mivorio.dev540217.app737912;

/**
 * Shows only the item's title and description, with every other info field blank.
 */
final class Audio258200ShowInfoTask implements Runnable {
    final Audio258200 this$0;

    private final AudioItem item;

    Audio258200ShowInfoTask(final Audio258200 this$0, final AudioItem val$item) {
        super();
        this.this$0 = this$0;
        this.item = val$item;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.clearTrackInfo();
        // Here the dialog is set up before the fields are filled. updateTrackInfoViews below
        // pushes the values.
        this.this$0.setupTrackInfoDialog();
        this.this$0.trackInfoTitle = this.item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.item.description;
        this.this$0.updateTrackInfoViews();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
