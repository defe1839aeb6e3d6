/*
 * Posted as a Runnable, it removes the owner's dialog 3, then shows a long toast saying track info
 * could not be obtained.
 */
package com.galderia;

import android.widget.Toast;

final class Audio586159ToastRunnable
  implements Runnable
{
  final Audio586159 owner;

  Audio586159ToastRunnable(Audio586159 param)
  {
    this.owner = param;
  }

  @Override
  public final void run()
  {
    this.owner.removeDialog(3);
    // Duration 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
