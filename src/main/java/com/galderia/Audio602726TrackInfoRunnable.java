package com.galderia;

final class Audio602726TrackInfoRunnable implements Runnable {
    final Audio602726 this$0;
    final AudioItem val$item;

    Audio602726TrackInfoRunnable(Audio602726 audio602726, AudioItem audioItem) {
        this.this$0 = audio602726;
        this.val$item = audioItem;
    }

    @Override
    public final void run() {
        // Same display path as a successful lookup, but all fetched fields are blank.
        this$0.removeDialog(3);
        Audio602726.endTrackInfoLookup(this$0);
        Audio602726.removeProgressDialog(this$0);
        this$0.trackInfoTitle = val$item.title;
        // Blanked so details from an earlier track do not show in dialog 2.
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        Audio602726.resetTrackInfoScroll(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
