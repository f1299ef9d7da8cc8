/*
 * Fills the owner's track-info fields from the item's title and description only, sets artist,
 * album, year and shoutcast to empty strings, builds the message, then shows dialog 2.
 */
package com.mivorio.dev540217.app737912;

final class ShowTrackInfoRunnable implements Runnable {
	final Audio258195 owner;
	final AudioItem item;

	ShowTrackInfoRunnable(Audio258195 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.updateSleepIcon();
		owner.updateControls();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		
		owner.setUpTrackInfoMessage();
		owner.showingTrackInfo = true;
		
		owner.showDialog(2);
	}
}
