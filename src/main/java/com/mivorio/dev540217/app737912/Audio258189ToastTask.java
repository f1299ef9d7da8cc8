/*
 * Runnable that ends a track info lookup with no item: dialog 3 is closed and a long toast reports
 * that no info could be fetched.
 */
package com.mivorio.dev540217.app737912;

import android.widget.Toast;

final class Audio258189ToastTask
  implements Runnable
{
  final Audio258189 activity;

  Audio258189ToastTask(Audio258189 activity)
  {
    this.activity = activity;
  }

  @Override
  public final void run()
  {
    // Closes dialog 3 first, then shows a long toast.
    activity.removeDialog(3);
    Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
