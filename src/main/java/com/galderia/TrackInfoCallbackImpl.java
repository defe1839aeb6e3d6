/*
 * Listener that fills the owner's track fields from the AudioItem and from the result's artist,
 * album and year, then refreshes the views and shows dialog 2, calling prepareDialog last.
 */
package com.galderia;

/*
 * Callback called when the track info is received.
 */

final class TrackInfoCallbackImpl implements TrackInfoTask.Listener {
	final Audioplayer_1621260174_671788872f owner;
	final AudioItem audioItem;
	TrackInfoCallbackImpl(Audioplayer_1621260174_671788872f activity, AudioItem item) {
		owner = activity;
		audioItem = item;
	}

	@Override
	public final void onTrackInfo(AudioResult trackInfo) {
		owner.removeDialog(3);
		Audioplayer_1621260174_671788872f.clearInfo(owner);
		owner.trackTitle = audioItem.title;
		if (trackInfo != null) {
			owner.trackInfoText = trackInfo.artist;
			owner.trackInfoDetails = trackInfo.album;
			owner.trackInfoExtra = trackInfo.year;
		} else {
			owner.trackInfoText = "";
			owner.trackInfoDetails = "";
			owner.trackInfoExtra = "";
		}
		owner.trackComment = "";
		owner.trackDescription = audioItem.description;
		Audioplayer_1621260174_671788872f.refreshViews(owner);
		owner.showingTrackDialog = true;
		Audioplayer_1621260174_671788872f.prepareDialog(owner);
		// show the current track dialog
		owner.showDialog(2);
	}
}
