/*
 * Shows the track-info dialog for Audio586160 with only the track's own title and description,
 * leaving the looked-up fields empty.
 */
package com.galderia;

final class Audio586160TrackInfoRunnable implements Runnable {
	
	final Audio586160 owner;
	final AudioItem item;

	Audio586160TrackInfoRunnable(Audio586160 activity, AudioItem audioItem) {
		owner = activity;
		item = audioItem;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.purgeDialog();
		// Unlike the callback, this runs prepareTrackInfoDialog before the fields are set, not
		// after setTrackInfoContent.
		owner.prepareTrackInfoDialog();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.setTrackInfoContent();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

}
