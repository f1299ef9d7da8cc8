package com.mivorio.dev540217.app737912;

final class Audio258202$16 implements com.mivorio.dev540217.app737912.CacheInfoTask.FetchListener {
	final Audio258202 owner;
	final com.mivorio.dev540217.app737912.AudioItem item;
	
	Audio258202$16(Audio258202 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onResult(com.mivorio.dev540217.app737912.TrackInfo2 me) {
		owner.onMetadataResult(item, me);
	}
	
	@Override
	public final void onError(String uri, int code) {
		// Codes -1 and -3 record the URI in owner.lastBadHtml; 0, -2 and any other code are
		// ignored.
		switch (code) {
		case 0:
		case -2:
			break;
		case -1:
			owner.lastBadHtml = uri;
			break;
		case -3:
			owner.lastBadHtml = uri;
			break;
		}
	}
}
