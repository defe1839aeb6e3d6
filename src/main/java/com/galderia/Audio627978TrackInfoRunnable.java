/*
 * Shows dialog 2 for one captured item with only its title and description, after closing dialog 3
 * and cancelling the pending wait and the timeout.
 */
package com.galderia;

final class Audio627978TrackInfoRunnable implements Runnable {

    final Audio627978 audio;
    final AudioItem item;

    Audio627978TrackInfoRunnable(Audio627978 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);

        audio.cancelWaitingToShowTrackInfo();
        // Here the timeout is cancelled before the fields are set, whereas the track info callback
        // cancels it just before showing dialog 2.
        audio.cancelTimeout();

        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;

        audio.adjustTrackInfo();

        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }

}
