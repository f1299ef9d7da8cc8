/*
 * Copies a loaded track's details onto the owner and shows dialog 2; title and description always
 * come from the item, while artist, album and year come from trackInfo.
 */
package com.mivorio.dev540217.app737912;

final class TrackInfoCallback implements InfoCallback {
	final Audio258195 owner;
	final AudioItem item;
	
	TrackInfoCallback(Audio258195 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onInfoLoaded(TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.updateSleepIcon();
		
		owner.trackInfoTitle = item.title;
		// A null trackInfo still shows the dialog, with those three fields left as empty strings.
		if(trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		
		owner.setUpTrackInfoMessage();
		owner.showingTrackInfo = true;
		
		owner.updateControls();
		owner.showDialog(2);
	}
}
