package com.mivorio.dev540217.app737912;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user, through a long toast, that track info could not be fetched.
 */
final class Audio258200ToastTask implements Runnable {
    final Audio258200 this$0;

    Audio258200ToastTask(final Audio258200 this$0) {
        super();
        this.this$0 = this$0;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // The outer object serves as the Context for the toast.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
