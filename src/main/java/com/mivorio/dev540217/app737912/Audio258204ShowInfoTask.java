/*
 * Opens the track info dialog for one AudioItem when no looked-up info is available. Only the
 * title and description come from the item itself, which makes it the fallback counterpart of
 * Audio258204InfoListener.
 */
package com.mivorio.dev540217.app737912;

final class Audio258204ShowInfoTask implements Runnable {

	final Audio258204 outer;

	final AudioItem item;

	Audio258204ShowInfoTask(Audio258204 outer, AudioItem item)
	 {
		this.outer = outer;
		 this.item = item;
	}

	// Shows the track info dialog with only the item's own title and description
	@Override
	public final void run() {

		// Used when there is no track info; every info field except title and description is
		// cleared to an empty string.
		this.outer.removeDialog(3);
        this.outer.clearTrackInfoFields();
		// This call comes before the fields are filled and before showingTrackInfo is set.
		this.outer.prepareTrackInfoDialog();
		// Every field is set explicitly after clearTrackInfoFields, so the result does not depend
		// on what clearing leaves behind.
		this.outer.trackInfoTitle = this.item.title;
		this.outer.trackInfoArtist = "";
		this.outer.trackInfoAlbum = "";
		this.outer.trackInfoYear = "";
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;

		this.outer.updateTrackInfoViews();
		this.outer.showingTrackInfo = true;
		this.outer.showDialog(2);
	}
}
