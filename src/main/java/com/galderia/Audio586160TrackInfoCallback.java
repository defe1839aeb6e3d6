/*
 * Fills Audio586160's track-info fields from a finished lookup, then prepares and shows dialog 2.
 * Title and description always come from the track itself.
 */
package com.galderia;

final class Audio586160TrackInfoCallback implements TrackInfoTask.Listener {
	
	final Audio586160 owner;
	final AudioItem item;

	Audio586160TrackInfoCallback(Audio586160 activity, AudioItem audioItem) {
		owner = activity;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(AudioResult info) {
		owner.removeDialog(3);
		owner.purgeDialog();
		owner.trackInfoTitle = item.title;
		// With a null result, artist, album and year are emptied so none remains from a previous
		// track.
		if (info != null) {
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.setTrackInfoContent();
		owner.showingTrackInfo = true;
		owner.prepareTrackInfoDialog();
		owner.showDialog(2);
	}

}
