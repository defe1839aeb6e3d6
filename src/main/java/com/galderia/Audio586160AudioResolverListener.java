package com.galderia;

/**
 * Passes a track lookup's outcome, with its track, to Audio586160.handleResult. An error also ends
 * there, as an empty result, so the screen gets an answer on failure too.
 */
final class Audio586160AudioResolverListener implements TrackInfoTask.Listener {
	
	final Audio586160 owner;
	final AudioItem item;

	Audio586160AudioResolverListener(Audio586160 activity, AudioItem audioItem) {
		owner = activity;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(AudioResult result) {
		owner.handleResult(item, result);
	}

	@Override
	public final void onError(String html, int code) {
		// Keep the HTML for the error codes -3 and -1.
		if (code == -3 || code == -1)
			owner.lastBadHtml = html;
		onTrackInfo(AudioResult.empty());
	}
}
