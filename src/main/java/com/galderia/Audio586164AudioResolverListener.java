/*
 * Relays an AudioResolver lookup for one track to Audio586164: a loaded result goes to
 * showResolverResult with that track.
 */
package com.galderia;

final class Audio586164AudioResolverListener
        implements AudioResolver.AudioResolverListener {

    final Audio586164 audio;
    final AudioItem item;

    Audio586164AudioResolverListener(Audio586164 audio, AudioItem audioitem) {
        this.audio = audio;
        item = audioitem;
    }

    @Override
    public final void onError(String message, int i) {
        // Only codes -3 and -1 keep the message in lastErrorMessage. Every other error is dropped
        // and nothing is shown.
        if (i == -3 || i == -1) {
            audio.lastErrorMessage = message;
            return;
        } else {
            return;
        }
    }

    @Override
    public final void onLoaded(AudioResult audioresult) {
        Audio586164.showResolverResult(audio, item, audioresult);
    }
}
