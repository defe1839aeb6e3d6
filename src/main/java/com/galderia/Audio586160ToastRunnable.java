/*
 * Closes dialog 3 of Audio586160 and shows the unable_to_get_track_info message as a long toast.
 */
package com.galderia;

import android.widget.Toast;

final class Audio586160ToastRunnable implements Runnable {
	final Audio586160 owner;

	Audio586160ToastRunnable(Audio586160 activity) {
		owner = activity;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
