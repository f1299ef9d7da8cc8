/*
 * Runnable that ends a failed track info lookup on the owner activity, which is also the toast's
 * context; the owner's track fields are left unchanged.
 */
package com.mivorio.dev540217.app737912;

import android.widget.Toast;

final class Audio258202ToastTask implements Runnable {
	
	final Audio258202 owner;
	
	Audio258202ToastTask(Audio258202 owner) {
		this.owner = owner;
	}
	
	@Override
	public final void run() {
		// Dialog 3 is removed before the long toast reports that track info could not be obtained.
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
}
