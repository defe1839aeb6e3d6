package com.galderia;

/**
 * Path without track info. It fills the same fields as a null TrackInfo, but access$5500 runs
 * before the fields are set instead of after trackInfoReady.
 */
final class Audioplayer_1592757623_94e2a42656$18 implements Runnable {
   final Audioplayer_1592757623_94e2a42656 activity;
   final AudioItem item;

   Audioplayer_1592757623_94e2a42656$18(Audioplayer_1592757623_94e2a42656 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void run() {
      this.activity.removeDialog(3);
      Audioplayer_1592757623_94e2a42656.access$5300(this.activity);
      Audioplayer_1592757623_94e2a42656.access$5500(this.activity);
      this.activity.trackTitle = this.item.title;
      this.activity.trackArtist = "";
      this.activity.trackAlbum = "";
      this.activity.trackGenre = "";
      this.activity.trackComment = "";
      this.activity.trackLocation = this.item.location;
      Audioplayer_1592757623_94e2a42656.access$5100(this.activity);
      this.activity.trackInfoReady = true;
      this.activity.showDialog(2);
   }
}
