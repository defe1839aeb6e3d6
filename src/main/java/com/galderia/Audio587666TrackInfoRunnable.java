/*
 * Shows dialog 2 for one captured item without fetched details. It closes dialog 3, clears the
 * lookup status, fills the trackInfo fields from the item alone, then refreshes the views and
 * prepares the dialog.
 */
package com.galderia;

final class Audio587666TrackInfoRunnable
        implements Runnable {

    final Audio587666 owner;
    final AudioItem item;

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.clearTrackInfoStatus();
        owner.trackInfoTitle = item.title;
        // Only the title and description come from the item, and the other fields are cleared.
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.refreshTrackInfoViews();
        owner.showingTrackInfo = true;
        // The dialog is prepared after every field is set, so it does not open with an earlier
        // track's values.
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
    }

    Audio587666TrackInfoRunnable(Audio587666 audio587666, AudioItem audioItem) {
        owner = audio587666;
        item = audioItem;
    }
}
