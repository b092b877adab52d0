package com.mivorio.dev585695.app703883;

final class Audio224376TrackInfoCallback implements TrackInfoCallback {
  final Audio224376 activity;
  final AudioItem item;
  Audio224376TrackInfoCallback(Audio224376 activity, AudioItem item) {
    this.activity=activity;
    this.item=item;
  }
  @Override
  public final void onTrackInfoLoaded(TrackInfo info) {
    activity.removeDialog(Audio224376.IDD_PROGRESS);
    activity.stopRefreshAnimation();
    activity.trackInfoTitle=item.title;
    // A null TrackInfo still shows the dialog, with artist, album and year blank. The shoutcast
    // field is always cleared.
    if (info!=null) {
      activity.trackInfoArtist=info.artist;
      activity.trackInfoAlbum=info.album;
      activity.trackInfoYear=info.year;
    } else {
      activity.trackInfoArtist="";
      activity.trackInfoAlbum="";
      activity.trackInfoYear="";
    }
    activity.trackInfoShoutcast="";
    activity.trackInfoDescription=item.description;
    activity.updatePlaylistView();
    activity.showingTrackInfo=true;
    activity.showDialog(Audio224376.IDD_TRACK_INFO);
  }
}
