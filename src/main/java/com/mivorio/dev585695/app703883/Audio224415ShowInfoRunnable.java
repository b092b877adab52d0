/*
 * Closes dialog 3, stops the refresh animation, then shows dialog 2 on the outer Audio224415
 * screen with only the item's title and description; every other track-info field is emptied.
 */
package com.mivorio.dev585695.app703883;

final class Audio224415ShowInfoRunnable
  implements Runnable
{
  final Audio224415 outer;
  final AudioItem item;

  Audio224415ShowInfoRunnable(Audio224415 outer, AudioItem item)
  {
    this.outer = outer;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.outer.removeDialog(3);
    this.outer.stopRefreshAnimation();
    this.outer.trackInfoTitle = this.item.title;
    this.outer.trackInfoArtist = "";
    this.outer.trackInfoAlbum = "";
    this.outer.trackInfoYear = "";
    this.outer.trackInfoShoutcast = "";
    this.outer.trackInfoDescription = this.item.description;
    this.outer.refreshAdapter();
    this.outer.showingTrackInfo = true;
    this.outer.showDialog(2);
  }
}
