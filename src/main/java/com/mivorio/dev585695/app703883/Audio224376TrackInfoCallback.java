/*
 * Takes the result of a track-info lookup for one item and shows it. It removes the progress
 * dialog, stops the refresh animation, fills the outer activity's track-info fields, refreshes the
 * playlist view and opens the track-info dialog.
 */
package com.mivorio.dev585695.app703883;

final class Audio224376TrackInfoCallback implements TrackInfoCallback {
  final Audio224376 outer;
  final AudioItem item;
  Audio224376TrackInfoCallback(Audio224376 outer, AudioItem item) {
    this.outer=outer;
    this.item=item;
  }
  @Override
  public final void onTrackInfoLoaded(TrackInfo info) {
    outer.removeDialog(Audio224376.IDD_PROGRESS);
    outer.stopRefreshAnimation();
    outer.trackInfoTitle=item.title;
    // A null info still opens the dialog, with artist, album and year left blank.
    if (info!=null) {
      outer.trackInfoArtist=info.artist;
      outer.trackInfoAlbum=info.album;
      outer.trackInfoYear=info.year;
    } else {
      outer.trackInfoArtist="";
      outer.trackInfoAlbum="";
      outer.trackInfoYear="";
    }
    outer.trackInfoShoutcast="";
    outer.trackInfoDescription=item.description;
    outer.updatePlaylistView();
    outer.showingTrackInfo=true;
    outer.showDialog(Audio224376.IDD_TRACK_INFO);
  }
}
