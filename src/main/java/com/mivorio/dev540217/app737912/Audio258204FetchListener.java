/*
 * Carries the result of one CacheInfoTask fetch back to the Audio258204 activity for a single
 * AudioItem. A successful fetch shows that item's track info, and some error codes record the
 * failing URL on the activity.
 */
package com.mivorio.dev540217.app737912;

final class Audio258204FetchListener implements CacheInfoTask.FetchListener {

	final Audio258204 outer;

	final AudioItem item;

	Audio258204FetchListener(Audio258204 outer, AudioItem item)
	 {
		this.outer = outer;
		 this.item = item;
	}

	@Override
	public final void onResult(TrackInfo2 info) { 
		
		// Hands the fetched info to the outer activity together with the item it was requested
		// for.
		this.outer.showTrackInfo(this.item, info);
	}

	@Override
	public final void onError(String url, int code) {
		// Only codes -3 and -1 store the URL in lastBadHtml; any other code is dropped and the
		// earlier value is kept.
		switch (code) {
		case -3 :
		case -1 :
			this.outer.lastBadHtml = url;
			break;
		default:
			break;
		}
	}
}
