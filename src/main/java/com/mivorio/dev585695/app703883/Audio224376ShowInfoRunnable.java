package com.mivorio.dev585695.app703883;

/**
 * Shows the info dialog from the item alone, with every field except title and description blank.
 */
final class Audio224376ShowInfoRunnable implements Runnable {
  final Audio224376 outer;
  final AudioItem item;
  Audio224376ShowInfoRunnable(Audio224376 outer, AudioItem item) {
    this.outer=outer;
    this.item=item;
  }
  @Override
  public final void run() {
    outer.removeDialog(Audio224376.IDD_PROGRESS);
    outer.stopRefreshAnimation();
    outer.trackInfoTitle=item.title;
    outer.trackInfoArtist="";
    outer.trackInfoAlbum="";
    outer.trackInfoYear="";
    outer.trackInfoShoutcast="";
    outer.trackInfoDescription=item.description;
    outer.updatePlaylistView();
    outer.showingTrackInfo=true;
    outer.showDialog(Audio224376.IDD_TRACK_INFO);
  }
}
