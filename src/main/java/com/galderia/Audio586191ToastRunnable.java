/*
 * Closes dialog 3 of Audio586191 and shows the unable_to_get_track_info message as a long toast.
 */
package com.galderia;

import android.widget.Toast;

final class Audio586191ToastRunnable implements Runnable {

	final Audio586191 audio;

	Audio586191ToastRunnable(Audio586191 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {

		audio.removeDialog(3);

		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
