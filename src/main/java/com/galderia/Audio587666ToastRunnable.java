/*
 * Closes dialog 3 on its Audio587666 and shows a long toast saying that track info could not be
 * fetched.
 */
package com.galderia;

import android.widget.Toast;

final class Audio587666ToastRunnable
        implements Runnable {

    final Audio587666 owner;

    @Override
    public final void run() {
        owner.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio587666ToastRunnable(Audio587666 audio587666) {
        owner = audio587666;
    }
}
