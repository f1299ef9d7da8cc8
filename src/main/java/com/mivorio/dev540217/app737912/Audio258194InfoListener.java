/*
 * Callback that turns a TrackInfo loaded for one AudioItem into the owning Audio258194's track
 * fields and then opens dialog 2. Every field is written on each call: title and description come
 * from the captured item, and the rest come from the result or are blanked, so nothing from an
 * earlier track is left behind.
 */
package com.mivorio.dev540217.app737912;

final class Audio258194InfoListener implements InfoCallback {
	
	final Audio258194 audio;
	final AudioItem item;
	
	Audio258194InfoListener(Audio258194 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onInfoLoaded(TrackInfo trackInfo) {		
		// Removes dialog 3 before showing dialog 2 with the loaded fields.
		audio.removeDialog(3);
		
		audio.resetTrackInfo();
		audio.trackTitle = this.item.title;
		// A null trackInfo still shows the dialog, with blank artist, album and year. Title and
		// description always come from the item.
		if (trackInfo != null) {
			audio.trackArtist = trackInfo.artist;
			audio.trackAlbum = trackInfo.album;
			audio.trackYear = trackInfo.year;
		}
		else {
			audio.trackArtist = "";
			audio.trackAlbum = "";
			audio.trackYear = "";
		}
		audio.trackShoutcast = "";
		audio.trackDescription = this.item.description;
		audio.refreshTrackViews();
		
		// Set before prepareTrackInfo and showDialog(2).
		audio.showingTrackInfo = true;
		audio.prepareTrackInfo();
		audio.showDialog(2);
	}
}
