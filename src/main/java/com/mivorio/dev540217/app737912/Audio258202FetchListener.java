/*
 * Callback pair for a CacheInfoTask fetch of one item: a result goes with that item to
 * owner.onMetadataResult, and some failures leave the failing URL in owner.lastBadHtml.
 */
package com.mivorio.dev540217.app737912;

final class Audio258202FetchListener implements CacheInfoTask.FetchListener {
	final Audio258202 owner;
	final AudioItem item;
	
	Audio258202FetchListener(Audio258202 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onResult(TrackInfo2 info) {
		owner.onMetadataResult(item, info);
	}
	
	@Override
	public final void onError(String url, int code) {
		// Codes -1 and -3 record the URI in owner.lastBadHtml; 0, -2 and any other code are
		// ignored.
		switch (code) {
		case 0:
		case -2:
			break;
		case -1:
			owner.lastBadHtml = url;
			break;
		case -3:
			owner.lastBadHtml = url;
			break;
		}
	}
}
