package com.mivorio.dev540217.app737912;

/**
 * Receives the result of a metadata fetch for an audio item.
 *
 * @see CacheInfoTask
 */
final class Audio258192FetchListener implements CacheInfoTask.FetchListener {
	/** The outer. */
	final private Audio258192 owner;
	
	/** The item. */
	final private AudioItem item;
	
	/**
	 * Instantiates a new audio258192 fetch listener.
	 *
	 * @param _owner the outer
	 * @param _item the item
	 */
	Audio258192FetchListener(Audio258192 _owner, AudioItem _item) {
		owner = _owner;
		item = _item;
	}
	
	@Override
	public final void onResult(TrackInfo2 info) {	
		// Passes the result on to the owner along with the item this listener was created for.
		owner.showTrackInfo(item, info);
	}
	
	@Override
	public final void onError(String url, int code) {
		// Only codes -1 and -3 store the URL on the owner. Any other code is ignored.
		switch (code) {
			case -1:
			case -3:
			    owner.lastBadHtml = url;
			    break;
			default:
		}		
	}
}
