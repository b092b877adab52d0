/*
 * Passes loaded Shoutcast metadata, together with the item, to the outer screen's fetchTrackInfo.
 */
package com.mivorio.dev585695.app703883;

final class Audio224415TrackListener
  implements TrackInfoLoader.TrackLoadListener
{
  final Audio224415 outer;
  final AudioItem item;

  Audio224415TrackListener(Audio224415 outer, AudioItem item)
  {
    this.outer = outer;
    this.item = item;
  }

  @Override
  public final void onTrackLoaded(ShoutcastMetadata trackResult)
  {
    this.outer.fetchTrackInfo(this.item, trackResult);
  }

  @Override
  public final void onTrackError(String html, int error)
  {
    // Only error codes -3 and -1 fall through to store the html in lastBadHtml; any other code
    // returns without a change.
    switch (error)
    {
    default:
      return;
    case -3:
    case -1:
    }
    this.outer.lastBadHtml = html;
  }
}
