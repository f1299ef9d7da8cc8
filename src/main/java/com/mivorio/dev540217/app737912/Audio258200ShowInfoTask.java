/*
 * Runnable for the no-metadata path on an Audio258200. It closes dialog 3, clears the owner's
 * track info, fills it from the captured item and opens dialog 2.
 */
package com.mivorio.dev540217.app737912;

/**
 * Shows only the item's title and description, with every other info field blank.
 */
final class Audio258200ShowInfoTask implements Runnable {
    final Audio258200 owner;

    private final AudioItem item;

    Audio258200ShowInfoTask(final Audio258200 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.clearTrackInfo();
        // Here the dialog is set up before the fields are filled. updateTrackInfoViews below
        // pushes the values.
        this.owner.setupTrackInfoDialog();
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.updateTrackInfoViews();
        // Raised only after the views are updated, right before the dialog is shown, the same as
        // on the loaded-info path.
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
