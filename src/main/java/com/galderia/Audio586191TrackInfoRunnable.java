package com.galderia;

final class Audio586191TrackInfoRunnable implements Runnable {

	final AudioItem item;
	final Audio586191 audio;

	Audio586191TrackInfoRunnable(Audio586191 audioActivity, AudioItem audioItem) {
		audio = audioActivity;
		item = audioItem;
	}

	@Override
	public final void run() {

		audio.removeDialog(3);

		Audio586191.endTrackInfoLookup(audio);
		// This sets the same fields as the null-result path of Audio586191TrackInfoCallback, but removeProgressDialog
		// runs before them rather than last.
		Audio586191.removeProgressDialog(audio);
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;

		Audio586191.resetTrackInfoScroll(audio);

		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}

}
