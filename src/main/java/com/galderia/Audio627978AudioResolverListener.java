/*
 * Passes a download outcome for one captured item to its Audio627978. Results go to
 * handleDownloadResult, while errors only store the string in lastBadHtml, for two codes.
 */
package com.galderia;

final class Audio627978AudioResolverListener implements Downloader.Listener {

    final Audio627978 audio;
    final AudioItem item;

    Audio627978AudioResolverListener(Audio627978 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(DownloadResult result) {
        audio.handleDownloadResult(item, result);
    }

    @Override
    public final void onError(String url, int respCode) {
        // Only response codes -3 and -1 record the URL. All other codes are ignored.
        if (respCode == -3 || respCode == -1) {
            audio.lastBadHtml = url;
        }
    }

}
