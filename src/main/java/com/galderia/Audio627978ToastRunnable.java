/*
 * Closes dialog 3 of Audio627978 and shows the unable_to_get_track_info message as a long toast.
 */
package com.galderia;

import android.widget.Toast;

final class Audio627978ToastRunnable implements Runnable {

    final Audio627978 audio;

    Audio627978ToastRunnable(Audio627978 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
