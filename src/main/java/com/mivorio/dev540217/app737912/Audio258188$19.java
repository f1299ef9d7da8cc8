package com.mivorio.dev540217.app737912;

import android.widget.Toast;

final class Audio258188$19
  implements Runnable
{
  final Audio258188 activity;

  Audio258188$19(Audio258188 activity)
  {
    this.activity = activity;
  }

  @Override
  public final void run()
  {
    // Closes dialog 3 first, then shows a long toast (duration 1 is LENGTH_LONG).
    activity.removeDialog(3);
    Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
  }
}
