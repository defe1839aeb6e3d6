package com.galderia;

final class Audio586191$18 implements Runnable {

	final AudioItem item;
	final Audio586191 audio;

	Audio586191$18(Audio586191 audioActivity, AudioItem audioItem) {
		audio = audioActivity;
		item = audioItem;
	}

	@Override
	public final void run() {

		audio.removeDialog(3);

		Audio586191.access$5300(audio);
		// This sets the same fields as the null-result path of Audio586191$17, but access$5500
		// runs before them rather than last.
		Audio586191.access$5500(audio);
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;

		Audio586191.access$5100(audio);

		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}

}
