/*
 * Runnable that closes dialog 3 of the activity and shows a long toast saying the track info could
 * not be fetched.
 */
package com.mivorio.dev540217.app737912;

import android.widget.Toast;

final class TrackInfoErrorRunnable
    implements Runnable
{

    final Audio258196 activity;

    TrackInfoErrorRunnable(Audio258196 activity)
    {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        // Dialog 3 is removed first.
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
