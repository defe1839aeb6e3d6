/*
 * When a lookup for one track ends, fills Audio627978's track-info fields. It then calls
 * adjustTrackInfo and cancelTimeout and shows dialog 2.
 */
package com.galderia;

final class Audio627978TrackInfoCallback implements TrackInfoListener {

    final Audio627978 audio;
    final AudioItem item;

    Audio627978TrackInfoCallback(Audio627978 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        audio.removeDialog(3);

        audio.cancelWaitingToShowTrackInfo();
        audio.trackInfoTitle = item.title;

        // A null result empties artist, album and year, so no earlier track's values remain. Title
        // and description always come from the track.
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

        audio.adjustTrackInfo();

        audio.showingTrackInfo = true;

        audio.cancelTimeout();
        audio.showDialog(2);
    }

}
