/*
 * Receives the result of a track info lookup for one captured item and copies it into the
 * activity's trackInfo fields. It then ends the lookup, resets the scroll and closes the progress
 * dialog before dialog 2 opens with those values.
 */
package com.galderia;

final class Audio586191TrackInfoCallback implements TrackInfoTask.Listener {

	final AudioItem item;
	final Audio586191 audio;

	Audio586191TrackInfoCallback(Audio586191 audioActivity, AudioItem audioItem) {
		audio = audioActivity;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(AudioResult trackInfo) {

		// Dialog 3 is removed before the fields are filled and dialog 2 is shown.
		audio.removeDialog(3);

		Audio586191.endTrackInfoLookup(audio);
		audio.trackInfoTitle = item.title;
		// A null result is handled like a failed lookup, so the fetched fields are left blank.
		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;

		Audio586191.resetTrackInfoScroll(audio);

		audio.showingTrackInfo = true;
		Audio586191.removeProgressDialog(audio);
		audio.showDialog(2);
	}

}
