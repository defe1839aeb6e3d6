/*
 * Shows dialog 2 with only the item's title and description after closing dialog 3, ending the
 * lookup and removing the progress dialog. Unlike the track-info callback it takes no lookup
 * result, so artist, album, year and infoShoutcast are always empty.
 */
package com.galderia;

final class Audio627986TrackInfoRunnable implements Runnable {
  final Audio627986 audio;
  final AudioItem item;

  Audio627986TrackInfoRunnable(Audio627986 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void run() {
    audio.removeDialog(3);
    Audio627986.endTrackInfoLookup(audio);
    Audio627986.removeProgressDialog(audio);
    audio.infoTitle = item.title;
    audio.infoArtist = audio.infoAlbum = audio.infoYear = "";
    audio.infoShoutcast = "";
    audio.infoDescription = item.description;
    Audio627986.resetTrackInfoScroll(audio);
    audio.showingTrackInfo = true;
    audio.showDialog(2);
  }
}
