/*
 * Closes the track info progress dialog and shows the unable_to_get_track_info message as a long
 * toast.
 */
package com.galderia;

import android.widget.Toast;

final class UnableToLoadToast implements Runnable {

	final Audio587371 owner;

	UnableToLoadToast(Audio587371 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3); // track info progress dialog
		Toast.makeText(owner, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
