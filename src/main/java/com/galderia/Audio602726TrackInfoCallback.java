package com.galderia;

final class Audio602726TrackInfoCallback implements TrackInfoCallback {
    final Audio602726 this$0;
    final AudioItem val$item;

    Audio602726TrackInfoCallback(Audio602726 audio602726, AudioItem audioItem) {
        this.this$0 = audio602726;
        this.val$item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        // Dialog 3 is removed before the fields are filled and dialog 2 is shown.
        this$0.removeDialog(3);
        Audio602726.endTrackInfoLookup(this$0);
        this$0.trackInfoTitle = val$item.title;
        if (trackinfo != null) {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else {
            // With no track info the fields are blanked, so values from an earlier track are not
            // shown.
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        // Always cleared; only title and description come from the item.
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        Audio602726.resetTrackInfoScroll(this$0);
        this$0.showingTrackInfo = true;
        Audio602726.removeProgressDialog(this$0);
        this$0.showDialog(2);
    }
}
