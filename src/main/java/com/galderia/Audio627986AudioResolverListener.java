/*
 * Forwards one AudioItem's resolver outcome to an Audio627986: results go to showResolverResult,
 * and errors only store the bad HTML.
 */
package com.galderia;

final class Audio627986AudioResolverListener
    implements StreamInfoTask.AudioResolverListener {
  final Audio627986 audio;
  final AudioItem item;

  Audio627986AudioResolverListener(Audio627986 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onAudioResolved(AudioResult result) {
    Audio627986.showResolverResult(audio, item, result);
  }

  @Override
  public final void onResolveError(String badHtml, int errorCause) {
    // Only causes -3 and -1 keep the HTML; any other cause is dropped.
    if (errorCause == -3 || errorCause == -1) {
        audio.lastBadHtml = badHtml;
    }
  }
}
