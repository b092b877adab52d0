package com.mivorio.dev585695.app703883;

/**
 * Hands a loaded track for this item on to the activity's track info lookup.
 */
final class Audio224415$16
  implements TrackInfoLoader.TrackLoadListener
{
  final Audio224415 audio;
  final AudioItem item;

  Audio224415$16(Audio224415 paramAudio224415, AudioItem paramAudioItem)
  {
    this.audio = paramAudio224415;
    this.item = paramAudioItem;
  }

  @Override
  public final void onTrackLoaded(ShoutcastMetadata paramTrackResult)
  {
    this.audio.fetchTrackInfo(this.item, paramTrackResult);
  }

  @Override
  public final void onTrackError(String paramString, int paramInt)
  {
    // Only codes -3 and -1 keep the error string; every other code is ignored.
    switch (paramInt)
    {
    default:
      return;
    case -3:
    case -1:
    }
    this.audio.lastBadHtml = paramString;
  }
}
