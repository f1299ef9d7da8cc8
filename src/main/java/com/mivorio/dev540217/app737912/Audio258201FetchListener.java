/*
 * Receives a CacheInfoTask fetch outcome for one AudioItem on behalf of an Audio258201. A result
 * goes to the owner's showTrackInfo with the item captured at construction, not with whatever item
 * the owner holds at that moment.
 */
package com.mivorio.dev540217.app737912;

final class Audio258201FetchListener implements CacheInfoTask.FetchListener {
	final Audio258201 outer;
	final AudioItem item;
	Audio258201FetchListener(Audio258201 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onResult(final TrackInfo2 info) {
		outer.showTrackInfo(item, info);
	}
	/**
	 * Only codes -3 and -1 keep the URL in lastBadHtml. Other codes leave it unchanged
	 * and report nothing.
	 */
	@Override
	public final void onError(String url, int code) {
		switch (code) {
                         case -3:
                         case -1:
				// Keep the URL given with these error codes
				outer.lastBadHtml = url;
				break;
		}
	}
}
