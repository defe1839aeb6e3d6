/*
 * Shows dialog 2 for Audio602726 with the track's own title and description, artist, album, year
 * and shoutcast left empty, ending the lookup without a result.
 */
package com.galderia;

final class Audio602726TrackInfoRunnable implements Runnable {
    final Audio602726 owner;
    final AudioItem item;

    Audio602726TrackInfoRunnable(Audio602726 audio602726, AudioItem audioItem) {
        this.owner = audio602726;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Audio602726.endTrackInfoLookup(owner);
        // removeProgressDialog runs here before the fields are set, while the callback runs it
        // last.
        Audio602726.removeProgressDialog(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio602726.resetTrackInfoScroll(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
