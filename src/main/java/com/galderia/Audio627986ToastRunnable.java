/*
 * Closes dialog 3 on the given Audio627986 and shows the unable_to_get_track_info string as a long
 * toast.
 */
package com.galderia;

import android.widget.Toast;

final class Audio627986ToastRunnable implements Runnable {
  final Audio627986 audio;

  Audio627986ToastRunnable(Audio627986 audio) {
    this.audio = audio;
  }

  @Override
  public final void run() {
    audio.removeDialog(3);
    Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
        .show();
  }
}
