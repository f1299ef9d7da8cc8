/*
 * Runnable for a failed track info request on an Audio258201. It touches none of the track info
 * fields and never opens dialog 2.
 */
package com.mivorio.dev540217.app737912;

import android.widget.Toast;

final class Audio258201ToastTask implements Runnable {
	final Audio258201 outer;
	Audio258201ToastTask(Audio258201 outer) {
		this.outer = outer;
	}

	/**
	 * Removes dialog 3 before the failure toast is shown.
	 */
	@Override
	public final void run() {
		// Unable to get track info
		outer.removeDialog(3);
		Toast
			.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
			.show();
	}
}
