/*
 * Runnable that opens dialog 2 on an Audio258194 for one AudioItem when no metadata is available.
 * Only title and description come from the item; artist, album, year and shoutcast are blanked,
 * and showingTrackInfo is raised just before the dialog is shown.
 */
package com.mivorio.dev540217.app737912;

final class Audio258194ShowInfoTask implements Runnable {
	
	final Audio258194 audio;
	final AudioItem item;
	
	Audio258194ShowInfoTask(Audio258194 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void run() {		
		audio.removeDialog(3);
		
		audio.resetTrackInfo();
		// Runs before the fields are filled, which is the reverse of the loaded-info path.
		audio.prepareTrackInfo();
		audio.trackTitle = this.item.title;
		audio.trackArtist = "";
		audio.trackAlbum = "";
		audio.trackYear = "";
		audio.trackShoutcast = "";
		audio.trackDescription = this.item.description;
		audio.refreshTrackViews();
		
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
