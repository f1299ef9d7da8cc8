/*
 * Callback for a CacheInfoTask fetch on behalf of one Audio258194. It holds the owner and the
 * AudioItem the fetch was started for, and routes both outcomes straight back to that owner.
 */
package com.mivorio.dev540217.app737912;

/**
 * Passes track info on to Audio258194, and records the stream URL only for some codes.
 */
final class Audio258194FetchListener implements CacheInfoTask.FetchListener {
	final Audio258194 audio;
	final AudioItem item;
	
	Audio258194FetchListener(Audio258194 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResult(TrackInfo2 info) {
		audio.showTrackInfo(this.item , info);
	}

	@Override
	public final void onError(String url, int code) {
		// Code -1 falls through to -3; every other code is ignored.
		switch (code) {
			case -1:
			case -3: audio.lastBadHtml = url;
		}
	}
	
}
