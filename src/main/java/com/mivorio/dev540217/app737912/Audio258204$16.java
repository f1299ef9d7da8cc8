package com.mivorio.dev540217.app737912;

final class Audio258204$16 implements CacheInfoTask.FetchListener {

	final Audio258204 outer;

	final AudioItem item;

	Audio258204$16(Audio258204 outer, AudioItem item)
	 {
		this.outer = outer;
		 this.item = item;
	}

	@Override
	public final void onResult(TrackInfo2 trackInfo) { 
		
		// Hands the fetched info to the outer activity together with the item it was requested
		// for.
		this.outer.showTrackInfo(this.item, trackInfo);
	}

	@Override
	public final void onError(String errorMsg, int httpError) {
		// Only codes -3 and -1 store the message in lastBadHtml; any other code is dropped and the
		// earlier value is kept.
		switch (httpError) {
		case -3 :
		case -1 :
			this.outer.lastBadHtml = errorMsg;
			break;
		default:
			break;
		}
	}
}
