package com.mivorio.dev585695.app703883;

/**
 * Shows the track info dialog with only the item's title and description; every other field is
 * blank.
 */
final class Audio224415$18
  implements Runnable
{
  final Audio224415 audio;
  final AudioItem item;

  Audio224415$18(Audio224415 paramAudio224415, AudioItem paramAudioItem)
  {
    this.audio = paramAudio224415;
    this.item = paramAudioItem;
  }

  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    this.audio.stopRefreshAnimation();
    this.audio.trackInfoTitle = this.item.title;
    this.audio.trackInfoArtist = "";
    this.audio.trackInfoAlbum = "";
    this.audio.trackInfoYear = "";
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    this.audio.refreshAdapter();
    this.audio.showingTrackInfo = true;
    this.audio.showDialog(2);
  }
}
