/*
 * Relays an AudioResolver lookup for one track to Audio602726: a result goes to showResolverResult
 * with that track, and an error keeps its text in lastBadHtml only for codes -3 and -1.
 */
package com.galderia;

final class Audio602726AudioResolverListener implements AudioResolver.Listener {
    final Audio602726 owner;
    final AudioItem item;

    Audio602726AudioResolverListener(Audio602726 audio602726, AudioItem audioItem) {
        this.owner = audio602726;
        this.item = audioItem;
    }

    @Override
    public final void onResult(AudioResult audioresult) {
        Audio602726.showResolverResult(this.owner, this.item, audioresult);
    }

    @Override
    public final void onError(String s, int i) {
        if (i == -3 || i == -1)
            owner.lastBadHtml = s;
    }
}
