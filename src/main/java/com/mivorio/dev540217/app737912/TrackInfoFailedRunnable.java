/*
 * Removes dialog 3 from the owner and shows a long toast saying track info could not be fetched.
 */
package com.mivorio.dev540217.app737912;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable {
	final Audio258195 owner;

	TrackInfoFailedRunnable(Audio258195 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		//Couldn't get track info
		owner.removeDialog(3);
		Toast.makeText(owner,R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
