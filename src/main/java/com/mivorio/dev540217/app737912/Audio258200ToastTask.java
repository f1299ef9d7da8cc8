/*
 * Runnable for a failed track info request on an Audio258200. It touches none of the owner's track
 * info fields and never opens dialog 2.
 */
package com.mivorio.dev540217.app737912;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user, through a long toast, that track info could not be fetched.
 */
final class Audio258200ToastTask implements Runnable {
    final Audio258200 owner;

    Audio258200ToastTask(final Audio258200 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        // The outer object serves as the Context for the toast.
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
