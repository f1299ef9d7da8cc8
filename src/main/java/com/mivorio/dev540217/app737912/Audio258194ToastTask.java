/*
 * Runnable for a failed track info request on an Audio258194. It leaves every track field
 * untouched and never opens dialog 2.
 */
package com.mivorio.dev540217.app737912;

import android.widget.Toast;

final class Audio258194ToastTask implements Runnable {
	final Audio258194 audio;
	
	Audio258194ToastTask(Audio258194 audio) {
		this.audio = audio;
	}
	
	@Override
	public final void run() {		
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
