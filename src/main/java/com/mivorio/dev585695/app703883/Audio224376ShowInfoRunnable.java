package com.mivorio.dev585695.app703883;

/**
 * Shows the info dialog from the item alone, with every field except title and description blank.
 */
final class Audio224376ShowInfoRunnable implements Runnable {
  final Audio224376 activity;
  final AudioItem item;
  Audio224376ShowInfoRunnable(Audio224376 activity, AudioItem item) {
    this.activity=activity;
    this.item=item;
  }
  @Override
  public final void run() {
    activity.removeDialog(Audio224376.IDD_PROGRESS);
    activity.stopRefreshAnimation();
    activity.trackInfoTitle=item.title;
    activity.trackInfoArtist="";
    activity.trackInfoAlbum="";
    activity.trackInfoYear="";
    activity.trackInfoShoutcast="";
    activity.trackInfoDescription=item.description;
    activity.updatePlaylistView();
    activity.showingTrackInfo=true;
    activity.showDialog(Audio224376.IDD_TRACK_INFO);
  }
}
