/*
 * Shows a track-info lookup result for one AudioItem: it ends the lookup, fills the info fields on
 * Audio627986 from the result and the item, then swaps dialog 3 and the progress dialog for dialog
 * 2.
 */
package com.galderia;

final class Audio627986TrackInfoCallback implements TrackInfoCallback {
  final Audio627986 audio;
  final AudioItem item;

  Audio627986TrackInfoCallback(Audio627986 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    audio.removeDialog(3);
    Audio627986.endTrackInfoLookup(audio);
    audio.infoTitle = item.title;
    // A null result blanks artist, album and year, while title and description still come from the
    // item.
    if (trackInfo != null) {
      audio.infoArtist = trackInfo.artist;
      audio.infoAlbum = trackInfo.album;
      audio.infoYear = trackInfo.year;
    } else {
      audio.infoArtist = audio.infoAlbum = audio.infoYear = "";
    }
    audio.infoShoutcast = "";
    audio.infoDescription = item.description;
    Audio627986.resetTrackInfoScroll(audio);
    audio.showingTrackInfo = true;
    Audio627986.removeProgressDialog(audio);
    audio.showDialog(2);
  }
}
