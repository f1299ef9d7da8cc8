/*
 * Callback that copies a TrackInfo loaded for one AudioItem into the owning Audio258201's track
 * fields and then opens dialog 2. Dialog 3 goes first, and the fields are cleared before any are
 * set. The views are updated before showingTrackInfo is raised and prepareTrackInfoDialog runs.
 */
package com.mivorio.dev540217.app737912;

final class Audio258201InfoListener implements InfoCallback {
	final Audio258201 outer;
	final AudioItem item;
	Audio258201InfoListener(Audio258201 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onInfoLoaded(TrackInfo info) {
		outer.removeDialog(3);
		outer.clearTrackInfoFields();
		outer.trackInfoTitle = item.title;
		// A null result blanks artist, album and year, so values from an earlier track are not
		// shown.
		if (info != null) {
			outer.trackInfoArtist = info.artist;
			outer.trackInfoAlbum = info.album;
			outer.trackInfoYear = info.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		// Always cleared here. Title and description always come from the item.
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.updateTrackInfoViews();
		outer.showingTrackInfo = true;
		outer.prepareTrackInfoDialog();
		outer.showDialog(2);
	}
}
