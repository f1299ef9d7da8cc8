package com.mivorio.dev540217.app737912;

import android.widget.Toast;

final class Audio258189$19
  implements Runnable
{
  final Audio258189 activity;

  Audio258189$19(Audio258189 activity)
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
