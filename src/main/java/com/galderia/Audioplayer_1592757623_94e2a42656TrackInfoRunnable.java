package com.galderia;

/**
 * Path without track info. It fills the same fields as a null TrackInfo, but removeProgressDialog runs
 * before the fields are set instead of after trackInfoReady.
 */
final class Audioplayer_1592757623_94e2a42656TrackInfoRunnable implements Runnable {
   final Audioplayer_1592757623_94e2a42656 activity;
   final AudioItem item;

   Audioplayer_1592757623_94e2a42656TrackInfoRunnable(Audioplayer_1592757623_94e2a42656 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void run() {
      this.activity.removeDialog(3);
      Audioplayer_1592757623_94e2a42656.endTrackInfoLookup(this.activity);
      Audioplayer_1592757623_94e2a42656.removeProgressDialog(this.activity);
      this.activity.trackTitle = this.item.title;
      this.activity.trackArtist = "";
      this.activity.trackAlbum = "";
      this.activity.trackGenre = "";
      this.activity.trackComment = "";
      this.activity.trackLocation = this.item.location;
      Audioplayer_1592757623_94e2a42656.refreshTrackInfoViews(this.activity);
      this.activity.trackInfoReady = true;
      this.activity.showDialog(2);
   }
}
