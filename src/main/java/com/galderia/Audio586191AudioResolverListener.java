package com.galderia;

final class Audio586191AudioResolverListener implements TrackInfoTask.Listener {

	final AudioItem item;
	final Audio586191 audio;

	Audio586191AudioResolverListener(Audio586191 audioActivity, AudioItem audioItem) {
		audio = audioActivity;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(AudioResult audioResult) {

		Audio586191.showResolverResult(audio, item, audioResult);
	}

	@Override
	public final void onError(String html, int error) {

		// Only error codes -3 and -1 keep the returned HTML in lastBadHtml. Every error then
		// shows the track's own info.
		if (error == -3 || error == -1) {
			audio.lastBadHtml = html;
		}
		onTrackInfo(AudioResult.empty());
	}

}
