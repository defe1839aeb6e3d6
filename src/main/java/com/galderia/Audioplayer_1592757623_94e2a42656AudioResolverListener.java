/*
 * Hands a track-info task's outcome for one item to the activity's showResolverResult. An error
 * becomes the shared empty AudioResult, so the activity sees the same path whether the lookup
 * failed or not.
 */
package com.galderia;

final class Audioplayer_1592757623_94e2a42656AudioResolverListener implements TrackInfoTask.Listener {
   final Audioplayer_1592757623_94e2a42656 activity;
   final AudioItem item;

   Audioplayer_1592757623_94e2a42656AudioResolverListener(Audioplayer_1592757623_94e2a42656 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(AudioResult result) {
      Audioplayer_1592757623_94e2a42656.showResolverResult(this.activity, this.item, result);
   }

   @Override
   public final void onError(String message, int code) {
      // only the messages of codes -3 and -1 are kept
      if(code == -3 || code == -1) {
         this.activity.lastStatusMessage = message;
      }
      // Reusing onTrackInfo gives the error path the same display as a result with no tags.
      onTrackInfo(AudioResult.empty());
   }
}
