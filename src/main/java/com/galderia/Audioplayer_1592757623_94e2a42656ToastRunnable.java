/*
 * Removes dialog 3 from the activity, then shows a long toast saying the track info could not be
 * got; it does nothing else.
 */
package com.galderia;

import android.widget.Toast;

final class Audioplayer_1592757623_94e2a42656ToastRunnable implements Runnable {
   final Audioplayer_1592757623_94e2a42656 activity;

   Audioplayer_1592757623_94e2a42656ToastRunnable(Audioplayer_1592757623_94e2a42656 activity) {
      this.activity = activity;
   }

   @Override
   public final void run() {
      this.activity.removeDialog(3);
      // Duration 1 is Toast.LENGTH_LONG.
      Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
