package com.mivorio.dev540217.app737912;

/**
 * Shows the track info dialog for an audio item once its info is available.
 *
 * @see InfoCallback
 */
final class Audio258192InfoListener implements InfoCallback {
	/** The outer. */
	final private Audio258192 owner;
	
	/** The item. */
	final private AudioItem item;
	
	/**
	 * Instantiates a new audio258192 info listener.
	 *
	 * @param _owner the outer
	 * @param _item the item
	 */
	Audio258192InfoListener(Audio258192 _owner, AudioItem _item) {
		owner = _owner;
		item = _item;
	}
	
	@Override
	public final void onInfoLoaded(TrackInfo result) {
		// Dialog 3 is removed before dialog 2 is shown.
		owner.removeDialog(3);
		owner.clearTrackInfoFields();
		owner.trackInfoTitle = item.title;
		// A null result still shows the dialog, with artist, album and year left blank.
		if (result != null) {
			owner.trackInfoArtist = result.artist;
			owner.trackInfoAlbum = result.album;
			owner.trackInfoYear = result.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoViews();
		// showingTrackInfo is set only after every info field is filled.
		owner.showingTrackInfo = true;
		owner.prepareTrackInfoDialog();
		owner.showDialog(2);	
	}
}
