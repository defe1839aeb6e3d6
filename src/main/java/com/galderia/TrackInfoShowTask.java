/*
 * Shows the track-info dialog for one AudioItem from its own title and description alone. It
 * clears the owner's earlier info and leaves artist, album, year and shoutcast empty, so no lookup
 * result is needed.
 */
package com.galderia;

final class TrackInfoShowTask implements Runnable {

	final Audio587371 owner;
	private final AudioItem item;

	TrackInfoShowTask(Audio587371 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3); // track info progress dialog
		owner.clearTrackInfo();
		owner.hideTrackInfoProgress();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.setTrackInfoStrings();
		owner.showingTrackInfo = true;
		owner.showDialog(2); // track info dialog
	}
}
