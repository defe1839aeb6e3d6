/*
 * When a lookup ends, fills Audio586164's track fields and shows dialog 2. Title and description
 * come from the track, artist, album and genre from the result, and the comment is always empty.
 */
package com.galderia;

final class Audio586164TrackInfoCallback
        implements TrackInfoCallback {

    final Audio586164 audio;
    final AudioItem item;

    Audio586164TrackInfoCallback(Audio586164 audio, AudioItem audioitem) {
        this.audio = audio;
        item = audioitem;
    }

    @Override
    public final void onInfoReady(TrackInfo trackinfo) {
        audio.removeDialog(3);
        Audio586164.endTrackInfoLookup(audio);
        audio.trackTitle = item.title;
        // A null result empties artist, album and genre, so no earlier track's values stay.
        if (trackinfo != null) {
            audio.trackArtist = trackinfo.artist;
            audio.trackAlbum = trackinfo.album;
            audio.trackGenre = trackinfo.genre;
        } else {
            audio.trackArtist = "";
            audio.trackAlbum = "";
            audio.trackGenre = "";
        }
        audio.trackComment = "";
        audio.trackDescription = item.description;
        Audio586164.resetTrackInfoScroll(audio);
        audio.trackInfoReady = true;
        Audio586164.removeProgressDialog(audio);
        audio.showDialog(2);
    }
}
