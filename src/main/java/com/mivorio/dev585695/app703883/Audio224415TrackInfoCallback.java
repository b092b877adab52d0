/*
 * Closes dialog 3 and stops the refresh animation, then fills the outer Audio224415 screen's
 * track-info fields from a loaded TrackInfo and the item before showing dialog 2.
 */
package com.mivorio.dev585695.app703883;

final class Audio224415TrackInfoCallback
  implements TrackInfoCallback
{
  final Audio224415 outer;
  final AudioItem item;

  Audio224415TrackInfoCallback(Audio224415 outer, AudioItem item)
  {
    this.outer = outer;
    this.item = item;
  }

  @Override
  public final void onTrackInfoLoaded(TrackInfo trackInfo)
  {
    this.outer.removeDialog(3);
    this.outer.stopRefreshAnimation();
    this.outer.trackInfoTitle = this.item.title;
    // A null trackInfo sets those three fields to empty strings, so no value from an earlier track
    // is left in them.
    if (trackInfo != null)
    {
      this.outer.trackInfoArtist = trackInfo.artist;
      this.outer.trackInfoAlbum = trackInfo.album;
      this.outer.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.outer.trackInfoArtist = "";
      this.outer.trackInfoAlbum = "";
      this.outer.trackInfoYear = "";
    }
    this.outer.trackInfoShoutcast = "";
    this.outer.trackInfoDescription = this.item.description;
    this.outer.refreshAdapter();
    this.outer.showingTrackInfo = true;
    this.outer.showDialog(2);
  }
}
