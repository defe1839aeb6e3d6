/*
 * Relays a download outcome for one captured item to its Audio587666. A result goes to
 * showTrackInfo, while an error only records its message, for two codes, and shows nothing.
 */
package com.galderia;

final class Audio587666AudioResolverListener implements Downloader.DownloadListener {
    final Audio587666 owner;
    final AudioItem item;

    @Override
    public final void onResult(DownloadResult result) {
        owner.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String errorMessage, int responseCode) {
        // Keep the message only for these two response codes
        if (responseCode == -3
                || responseCode == -1)
            owner.lastBadHtml = errorMessage;
    }

    Audio587666AudioResolverListener(Audio587666 audio587666, AudioItem audioItem) {
        owner = audio587666;
        item = audioItem;
    }
}
