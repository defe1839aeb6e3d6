/*
 * Runs when track info cannot be fetched: it closes dialog 3 on its Audio602726 and shows a long
 * toast, and no track dialog opens.
 */
package com.galderia;

import android.widget.Toast;

final class Audio602726ToastRunnable implements Runnable {
    final Audio602726 owner;

    Audio602726ToastRunnable(Audio602726 audio602726) {
        this.owner = audio602726;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG; dialog 3 is removed first.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
