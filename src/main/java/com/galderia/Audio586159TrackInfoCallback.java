package com.galderia;

final class Audio586159TrackInfoCallback
  implements TrackInfoListener
{
  final Audio586159 this$0;
  final AudioItem val$item;

  Audio586159TrackInfoCallback(Audio586159 param, AudioItem paramAudioItem)
  {
    this.this$0 = param;
    this.val$item = paramAudioItem;
  }

  @Override
  public final void onTrackInfoReady(TrackInfo paramTrackInfo)
  {
    // Dialog 3 is removed before dialog 2 is shown below.
    this.this$0.removeDialog(3);
    Audio586159.endTrackInfoLookup(this.this$0);
    this.this$0.trackInfoTitle = this.val$item.title;
    // With no track info, artist, album and year are blanked, so values left from an earlier item
    // are not shown.
    if (paramTrackInfo != null)
    {
      this.this$0.trackInfoArtist = paramTrackInfo.artist;
      this.this$0.trackInfoAlbum = paramTrackInfo.album;
      this.this$0.trackInfoYear = paramTrackInfo.year;
    }
    else
    {
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
    }
    // The shoutcast field is always cleared for items.
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    Audio586159.resetTrackInfoScroll(this.this$0);
    // Set before showDialog(2) is called.
    this.this$0.showingTrackInfo = true;
    Audio586159.removeProgressDialog(this.this$0);
    this.this$0.showDialog(2);
  }
}
