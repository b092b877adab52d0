/*
 * Runs for one activity and one item. It removes progress dialog 3, resets the owner's fields and
 * scroll position, then shows dialog 2 with the item's own text.
 */
package com.mivorio.dev585695.app703883;

final class Audio224373ShowInfoRunnable implements Runnable {
    final Audio224373 outer;
    final AudioItem item;

    Audio224373ShowInfoRunnable(Audio224373 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        // Fallback that still opens dialog 2, with title and description only and the other fields
        // blank.
        outer.removeDialog(3);
        outer.clearTrackInfo();
        outer.resetTrackInfoDisplay();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        // Has an effect only once dialog 2 exists; otherwise onPrepareDialog fills the views when
        // the dialog is first shown.
        outer.updateTrackInfoViews();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
