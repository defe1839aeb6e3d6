/*
 * Relays a PageFetcher lookup for one track to its Audio586159 screen: a result goes to
 * showResolverResult with that track, and an error's text is kept in lastBadHtml only for codes -3
 * and -1.
 */
package com.galderia;

final class Audio586159AudioResolverListener
  implements PageFetcher.Listener
{
  final Audio586159 owner;
  final AudioItem item;

  Audio586159AudioResolverListener(Audio586159 param, AudioItem paramAudioItem)
  {
    this.owner = param;
    this.item = paramAudioItem;
  }

  @Override
  public final void onErrorMessage(String paramString, int paramInt)
  {
    if ((paramInt == -3) || (paramInt == -1))
      this.owner.lastBadHtml = paramString;
  }

  @Override
  public final void onResultReceived(FetchResult paramResult)
  {
    Audio586159.showResolverResult(this.owner, this.item, paramResult);
  }
}
