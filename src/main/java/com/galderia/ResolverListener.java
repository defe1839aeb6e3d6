package com.galderia;

final class ResolverListener implements TrackInfoTask.Listener {

	final Audio587371 owner;
	final AudioItem item;

	ResolverListener(Audio587371 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(AudioResult ar) {
		owner.showTrackInfo(item, ar);
	}

	@Override
	public final void onError(String html, int responseCode) {
		// Only codes -3 and -1 store the returned HTML on the owner. Every failure then shows
		// the track's own info.
		switch(responseCode) {
		case -3:
		case -1:
			owner.lastBadHtml = html;
			break;
		}
		onTrackInfo(AudioResult.empty());
	}
}
