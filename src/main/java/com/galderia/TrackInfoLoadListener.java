/*
 * Takes a track-info lookup result for one AudioItem and fills the owner's track-info fields from
 * the item and the result. It then swaps the progress dialog for the info dialog. A null result
 * leaves artist, album and year empty.
 */
package com.galderia;

final class TrackInfoLoadListener implements TrackInfoTask.Listener {

	final Audio587371 owner;
	final AudioItem item;

	TrackInfoLoadListener(Audio587371 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(AudioResult ti) {
		owner.removeDialog(3); // track info progress dialog
		owner.clearTrackInfo();
		owner.trackInfoTitle = item.title;
		if(ti != null) {
			owner.trackInfoArtist = ti.artist;
			owner.trackInfoAlbum = ti.album;
			owner.trackInfoYear = ti.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.setTrackInfoStrings();
		owner.showingTrackInfo = true;
		owner.hideTrackInfoProgress();
		owner.showDialog(2); // track info dialog
	}
}
