package com.mivorio.dev585695.app703883;

final class Audio224415$17
  implements TrackInfoCallback
{
  final Audio224415 audio;
  final AudioItem item;

  Audio224415$17(Audio224415 paramAudio224415, AudioItem paramAudioItem)
  {
    this.audio = paramAudio224415;
    this.item = paramAudioItem;
  }

  @Override
  public final void onTrackInfoLoaded(TrackInfo paramTrackInfo)
  {
    // Dialog 3 is dismissed before the fields are reset and dialog 2 is shown.
    this.audio.removeDialog(3);
    this.audio.stopRefreshAnimation();
    this.audio.trackInfoTitle = this.item.title;
    // A null result still shows the dialog, with artist, album and year left blank.
    if (paramTrackInfo != null)
    {
      this.audio.trackInfoArtist = paramTrackInfo.artist;
      this.audio.trackInfoAlbum = paramTrackInfo.album;
      this.audio.trackInfoYear = paramTrackInfo.year;
    }
    else
    {
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
    }
    // Shoutcast is always blank here; title and description come from the item, not the result.
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    this.audio.refreshAdapter();
    this.audio.showingTrackInfo = true;
    this.audio.showDialog(2);
  }
}
