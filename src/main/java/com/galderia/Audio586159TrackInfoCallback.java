/*
 * When a lookup for one track ends, fills the owner screen's track-info fields and then shows
 * dialog 2. Title and description always come from the track itself, and artist, album and year
 * come from the lookup.
 */
package com.galderia;

final class Audio586159TrackInfoCallback
  implements TrackInfoListener
{
  final Audio586159 owner;
  final AudioItem item;

  Audio586159TrackInfoCallback(Audio586159 param, AudioItem paramAudioItem)
  {
    this.owner = param;
    this.item = paramAudioItem;
  }

  @Override
  public final void onTrackInfoReady(TrackInfo paramTrackInfo)
  {
    this.owner.removeDialog(3);
    Audio586159.endTrackInfoLookup(this.owner);
    this.owner.trackInfoTitle = this.item.title;
    // A null result empties artist, album and year, so nothing from an earlier track is left in
    // them.
    if (paramTrackInfo != null)
    {
      this.owner.trackInfoArtist = paramTrackInfo.artist;
      this.owner.trackInfoAlbum = paramTrackInfo.album;
      this.owner.trackInfoYear = paramTrackInfo.year;
    }
    else
    {
      this.owner.trackInfoArtist = "";
      this.owner.trackInfoAlbum = "";
      this.owner.trackInfoYear = "";
    }
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    Audio586159.resetTrackInfoScroll(this.owner);
    this.owner.showingTrackInfo = true;
    Audio586159.removeProgressDialog(this.owner);
    this.owner.showDialog(2);
  }
}
