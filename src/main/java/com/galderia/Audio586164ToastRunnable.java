/*
 * Run as a Runnable, it removes the owner's dialog 3, then shows a long toast saying track info
 * could not be obtained.
 */
package com.galderia;

import android.widget.Toast;

final class Audio586164ToastRunnable
        implements Runnable {

    final Audio586164 audio;

    Audio586164ToastRunnable(Audio586164 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
                .show();
    }
}
