/*
 * Shows dialog 2 for Audio586164 with only the track's own title and description, every looked-up
 * field empty, as a null lookup result would.
 */
package com.galderia;

final class Audio586164TrackInfoRunnable
        implements Runnable {

    final Audio586164 audio;
    final AudioItem item;

    Audio586164TrackInfoRunnable(Audio586164 audio, AudioItem audioitem) {
        this.audio = audio;
        item = audioitem;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Audio586164.endTrackInfoLookup(audio);
        // Here removeProgressDialog runs before the fields are set, while the callback calls it
        // just before showDialog.
        Audio586164.removeProgressDialog(audio);
        audio.trackTitle = item.title;
        audio.trackArtist = "";
        audio.trackAlbum = "";
        audio.trackGenre = "";
        audio.trackComment = "";
        audio.trackDescription = item.description;
        Audio586164.resetTrackInfoScroll(audio);
        audio.trackInfoReady = true;
        audio.showDialog(2);
    }
}
