package com.galderia;

import android.widget.Toast;

//---------------------------------------------------------------------------
// UnableToGetTrackInfoTask
//---------------------------------------------------------------------------

/*
 * Task that closes the request dialog and displays the "unable to get track info" message.
 */

final class UnableToGetTrackInfoTask implements Runnable {
	final Audioplayer_1621260174_671788872f owner;

	UnableToGetTrackInfoTask(Audioplayer_1621260174_671788872f activity) {
		owner = activity;
	}

	@Override
	public final void run() {
		// Dialog 3 is removed before the toast so it does not stay on screen behind the message.
		owner.removeDialog(3);
		// The activity serves as the Context. LENGTH_LONG keeps the message visible longer than
		// LENGTH_SHORT.
		Toast toast = Toast.makeText(owner, R.string.unable_to_get_track_info, 
									 Toast.LENGTH_LONG);
		toast.show();
	}
}
