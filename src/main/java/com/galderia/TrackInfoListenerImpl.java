package com.galderia;

/*
 * Listener that receives the result of a track info request.
 */

final class TrackInfoListenerImpl implements TrackInfoTask.Listener {
	final Audioplayer_1621260174_671788872f owner;
	final AudioItem audioItem;

	TrackInfoListenerImpl(Audioplayer_1621260174_671788872f activity, AudioItem item) {
		owner = activity; audioItem = item;
	}

	@Override
	public final void onTrackInfo(AudioResult result) {
		// Forwards to the activity with the owner and item captured at construction.
		Audioplayer_1621260174_671788872f.handleAudioResult(owner, audioItem, result);
	}

	@Override
	public final void onError(String url, int status) {
		// Only statuses -3 and -1 record the url. Every failure then shows the track's own info.
		if (status == -3 || status == -1) {
			// remember the url of the failed request
			owner.failedUrl = url;
		}
		onTrackInfo(AudioResult.empty());
	}
}
