/*
 * Runnable that opens dialog 2 on an Audio258201 for one AudioItem that has no loaded metadata.
 * Unlike the loaded-info path, prepareTrackInfoDialog runs before the fields are filled.
 * updateTrackInfoViews then pushes the values, and showingTrackInfo is raised just before
 * showDialog.
 */
package com.mivorio.dev540217.app737912;

final class Audio258201ShowInfoTask implements Runnable {
	final Audio258201 outer;
	final AudioItem item;
	Audio258201ShowInfoTask(Audio258201 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	/**
	 * Fallback when no track info is available. Only title and description come from the item, and
	 * the other fields are blanked.
	 */
	@Override
	public final void run() {
		// Show info formatted with data from AudioItem only
		outer.removeDialog(3);
		outer.clearTrackInfoFields();
		outer.prepareTrackInfoDialog();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.updateTrackInfoViews();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
