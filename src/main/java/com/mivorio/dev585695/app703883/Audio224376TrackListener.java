package com.mivorio.dev585695.app703883;

/**
 * Results go straight to showTrackInfo. Only error codes -3 and -1 have any effect; all other
 * errors are dropped.
 */
final class Audio224376TrackListener implements TrackInfoLoader.TrackLoadListener {
  final Audio224376 outer;
  final AudioItem item;
  Audio224376TrackListener(Audio224376 outer, AudioItem item) {
    this.outer=outer;
    this.item=item;
  }
  @Override
  public final void onTrackLoaded(ShoutcastMetadata metadata) {
    outer.showTrackInfo(item, metadata);
  }
  @Override
  public final void onTrackError(String url, int code) {
    // Keep the url of a failed lookup (codes -3 and -1)
    switch (code) {
    case -3: case -1:
      outer.lastBadHtml=url;
      break;
    }
  }
}
