package com.galderia;

final class Audio586159TrackInfoRunnable
  implements Runnable
{
  final Audio586159 this$0;
  final AudioItem val$item;

  Audio586159TrackInfoRunnable(Audio586159 param, AudioItem paramAudioItem)
  {
    this.this$0 = param;
    this.val$item = paramAudioItem;
  }

  @Override
  public final void run()
  {
    // Same result as a null TrackInfo, except that removeProgressDialog runs here before the fields are set
    // rather than after.
    this.this$0.removeDialog(3);
    Audio586159.endTrackInfoLookup(this.this$0);
    Audio586159.removeProgressDialog(this.this$0);
    this.this$0.trackInfoTitle = this.val$item.title;
    // Artist, album and year are blanked so values left from an earlier item are not shown.
    this.this$0.trackInfoArtist = "";
    this.this$0.trackInfoAlbum = "";
    this.this$0.trackInfoYear = "";
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    Audio586159.resetTrackInfoScroll(this.this$0);
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }
}
