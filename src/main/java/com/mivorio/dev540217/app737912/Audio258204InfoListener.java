/*
 * Callback for one AudioItem's track info lookup. When the info arrives, the activity's track info
 * fields are rebuilt from the item's title and description plus the looked-up artist, album and
 * year. The views are then refreshed and the info dialog is opened.
 */
package com.mivorio.dev540217.app737912;

final class Audio258204InfoListener implements InfoCallback {

	final Audio258204 outer;

	final AudioItem item;

	Audio258204InfoListener(Audio258204 outer, AudioItem item)
	 {
		this.outer = outer;
		 this.item = item;
	}

	// Fills in the track info fields and shows the track info dialog
	@Override
	public final void onInfoLoaded(TrackInfo info) {
		// Dialog 3 is removed before dialog 2 is shown.
		this.outer.removeDialog(3);
		this.outer.clearTrackInfoFields();
		this.outer.trackInfoTitle = this.item.title;
		if (info != null) {
			this.outer.trackInfoArtist = info.artist;
			this.outer.trackInfoAlbum = info.album;
			this.outer.trackInfoYear = info.year;
		} else {
			// Empty strings rather than null, so no artist, album or year from an earlier track is
			// left showing.
			this.outer.trackInfoArtist = "";
			this.outer.trackInfoAlbum = "";
			this.outer.trackInfoYear = "";
		}
		// The shoutcast field is blanked on both branches, so a value left from an earlier display
		// never stays.
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;

		this.outer.updateTrackInfoViews();
		this.outer.showingTrackInfo = true;
		// Here prepareTrackInfoDialog runs after showingTrackInfo is set, whereas
		// Audio258204ShowInfoTask calls it before any field is filled.
		this.outer.prepareTrackInfoDialog();
		
		this.outer.showDialog(2);
	}
}
