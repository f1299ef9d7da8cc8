package com.mivorio.dev540217.app737912;

/**
 * Shows the info dialog with only the item's title and description. Artist, album, year and
 * comment are left blank.
 */
final class Audio258192ShowInfoTask implements Runnable {
	/** The outer. */
	final private Audio258192 owner;
	
	/** The item. */
	final private AudioItem item;
	
	/**
	 * Instantiates a new audio258192 show info task.
	 *
	 * @param _owner the outer
	 * @param _item the item
	 */
	Audio258192ShowInfoTask(Audio258192 _owner, AudioItem _item) {
		owner = _owner;
		item = _item;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.clearTrackInfoFields();
		owner.prepareTrackInfoDialog();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoViews();
		// The flag is set after the fields are filled and before showDialog(2).
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
