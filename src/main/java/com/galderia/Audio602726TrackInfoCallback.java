/*
 * When a lookup for one track ends, fills Audio602726's track-info fields and shows dialog 2.
 * Title and description come from the track, artist, album and year from the result.
 */
package com.galderia;

final class Audio602726TrackInfoCallback implements TrackInfoCallback {
    final Audio602726 owner;
    final AudioItem item;

    Audio602726TrackInfoCallback(Audio602726 audio602726, AudioItem audioItem) {
        this.owner = audio602726;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        owner.removeDialog(3);
        Audio602726.endTrackInfoLookup(owner);
        owner.trackInfoTitle = item.title;
        // A null result empties these three fields, so no earlier track's values remain.
        if (trackinfo != null) {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio602726.resetTrackInfoScroll(owner);
        owner.showingTrackInfo = true;
        // The progress dialog is removed only after every field is set, just before dialog 2
        // shows.
        Audio602726.removeProgressDialog(owner);
        owner.showDialog(2);
    }
}
