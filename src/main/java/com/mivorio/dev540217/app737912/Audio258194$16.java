package com.mivorio.dev540217.app737912;

/**
 * Passes track info on to Audio258194, and records error text only for some codes.
 */
final class Audio258194$16 implements CacheInfoTask.FetchListener {
	final Audio258194 audio;
	final AudioItem item;
	
	Audio258194$16(Audio258194 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResult(TrackInfo2 trackInfo) {
		audio.showTrackInfo(this.item , trackInfo);
	}

	@Override
	public final void onError(String message, int code) {
		// Code -1 falls through to -3; every other code is ignored.
		switch (code) {
			case -1:
			case -3: audio.lastBadHtml = message;
		}
	}
	
}
