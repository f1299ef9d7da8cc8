/*
 * Shows dialog 2 without any tag data. After dialog 3 is removed and the cover art task cleared,
 * only the item's title and description are set and every other field is blanked.
 */
package com.mivorio.dev540217.app737912;

final class Audio258202ShowInfoTask implements Runnable {
	
	final Audio258202 owner;
	final AudioItem item;
	
	Audio258202ShowInfoTask(Audio258202 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.clearCoverArtTask();
		owner.getCoverArt();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.initTrackInfoRowView();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
	
}
