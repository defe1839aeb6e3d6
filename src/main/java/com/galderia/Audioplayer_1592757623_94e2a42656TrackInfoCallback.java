/*
 * Finishes a track-info lookup for one item. It closes dialog 3 and the lookup, then copies the
 * item's title and location and the result's tags into the activity's track fields. It refreshes
 * the views, marks the info ready, and shows dialog 2.
 */
package com.galderia;

final class Audioplayer_1592757623_94e2a42656TrackInfoCallback implements TrackInfoTask.Listener {
   final Audioplayer_1592757623_94e2a42656 activity;
   final AudioItem item;

   Audioplayer_1592757623_94e2a42656TrackInfoCallback(Audioplayer_1592757623_94e2a42656 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(AudioResult info) {
      this.activity.removeDialog(3);
      Audioplayer_1592757623_94e2a42656.endTrackInfoLookup(this.activity);
      this.activity.trackTitle = this.item.title;
      // A null result leaves the three tag fields as empty strings, not null, before the views
      // refresh.
      if(info != null) {
         this.activity.trackArtist = info.artist;
         this.activity.trackAlbum = info.album;
         this.activity.trackGenre = info.year;
      } else {
         this.activity.trackArtist = "";
         this.activity.trackAlbum = "";
         this.activity.trackGenre = "";
      }

      this.activity.trackComment = "";
      this.activity.trackLocation = this.item.location;
      Audioplayer_1592757623_94e2a42656.refreshTrackInfoViews(this.activity);
      this.activity.trackInfoReady = true;
      Audioplayer_1592757623_94e2a42656.removeProgressDialog(this.activity);
      this.activity.showDialog(2);
   }
}
