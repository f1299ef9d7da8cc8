/*
 * Receives the tag lookup for one item and fills the owner's track info fields. The title and
 * description always come from the item, while artist, album and year come from the TrackInfo, or
 * are blank when it is null. It then marks the info as showing, calls getCoverArt and shows dialog
 * 2.
 */
package com.mivorio.dev540217.app737912;

final class Audio258202InfoListener implements InfoCallback {
	
	final Audio258202 owner;
	final AudioItem item;
	
	Audio258202InfoListener(Audio258202 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onInfoLoaded(TrackInfo ti) {
		// Dialog 3 is removed and the ended fetch cleared (clearCoverArtTask) before the fields for
		// dialog 2 are filled.
		owner.removeDialog(3);
		owner.clearCoverArtTask();
		owner.trackInfoTitle = item.title;
		if (ti != null) {
			owner.trackInfoArtist = ti.artist;
			owner.trackInfoAlbum = ti.album;
			owner.trackInfoYear = ti.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.initTrackInfoRowView();
		owner.showingTrackInfo = true;
		owner.getCoverArt();
		owner.showDialog(2);
	}
	
}
