/*
 * When a lookup for one track ends, fills Audio587666's track-info fields, refreshes the views,
 * then prepares and shows dialog 2.
 */
package com.galderia;

final class Audio587666TrackInfoCallback implements TrackInfoListener {

    final Audio587666 owner;
    final AudioItem item;

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.clearTrackInfoStatus();
        owner.trackInfoTitle = item.title;
        // A null result empties artist, album and year, so nothing from an earlier track remains.
        // Title and description always come from the track.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.refreshTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
    }

    /**
     * Keeps the screen and the track that the result belongs to.
     */
    Audio587666TrackInfoCallback(Audio587666 audio587666, AudioItem audioItem) {
        owner = audio587666;
        item = audioItem;
    }
}
