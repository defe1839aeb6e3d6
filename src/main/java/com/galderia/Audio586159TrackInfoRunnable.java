package com.galderia;

final class Audio586159TrackInfoRunnable
  implements Runnable
{
  final Audio586159 owner;
  final AudioItem item;

  Audio586159TrackInfoRunnable(Audio586159 param, AudioItem paramAudioItem)
  {
    this.owner = param;
    this.item = paramAudioItem;
  }

  @Override
  public final void run()
  {
    // Same result as a null TrackInfo, except that removeProgressDialog runs here before the fields are set
    // rather than after.
    this.owner.removeDialog(3);
    Audio586159.endTrackInfoLookup(this.owner);
    Audio586159.removeProgressDialog(this.owner);
    this.owner.trackInfoTitle = this.item.title;
    // Artist, album and year are blanked so values left from an earlier item are not shown.
    this.owner.trackInfoArtist = "";
    this.owner.trackInfoAlbum = "";
    this.owner.trackInfoYear = "";
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    Audio586159.resetTrackInfoScroll(this.owner);
    this.owner.showingTrackInfo = true;
    this.owner.showDialog(2);
  }
}
