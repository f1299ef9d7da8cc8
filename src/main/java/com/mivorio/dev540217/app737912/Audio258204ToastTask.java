/*
 * Closes dialog 3 and shows a long toast saying track info could not be obtained; the task holds
 * nothing but the outer activity.
 */
package com.mivorio.dev540217.app737912;

import android.widget.Toast;

final class Audio258204ToastTask implements Runnable {

	// Dismisses the progress dialog and tells the user no track info could be obtained
	
	final Audio258204 outer;

	 Audio258204ToastTask(Audio258204 outer) {
		 this.outer = outer;
	}

	@Override
	public final void run() {
		this.outer.removeDialog(3);
		// The outer activity is the Toast context, and the message comes from a string resource.
		Toast.makeText(this.outer, this.outer.getString(R.string.unable_to_get_track_info), Toast.LENGTH_LONG).show();
	}
}
