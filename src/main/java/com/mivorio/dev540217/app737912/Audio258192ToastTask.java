package com.mivorio.dev540217.app737912;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast saying track info couldn't be fetched.
 */
final class Audio258192ToastTask implements Runnable {
	/** The outer. */
	final private Audio258192 owner;
	
	/**
	 * Instantiates a new audio258192 toast task.
	 *
	 * @param _owner the outer
	 */
	Audio258192ToastTask(Audio258192 _owner) {
		owner = _owner;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
