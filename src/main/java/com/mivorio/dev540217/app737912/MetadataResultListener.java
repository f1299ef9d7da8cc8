package com.mivorio.dev540217.app737912;

/**
 * Passes fetched track info to the owner. Status callbacks only ever update owner.lastBad7Html.
 */
final class MetadataResultListener implements CacheInfoTask.FetchListener {
	final Audio258195 owner;
	final AudioItem item;
	
	MetadataResultListener(Audio258195 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult(TrackInfo2 info) {
		owner.showTrackInfo(item, info);
	}
	
	@Override
	public final void onError(String url, int code) {
		// Only result codes -3 and -1 keep the URL.
		switch(code) {
			case -3:
			case -1:
				owner.lastBad7Html = url;
				break;
			default:
				break;
		}
	}
}
