/*
 * Fills the outer Audio224373 screen's track-info fields from a loaded TrackInfo and the chosen
 * AudioItem, then replaces dialog 3 with dialog 2.
 */
package com.mivorio.dev585695.app703883;

final class Audio224373TrackInfoCallback implements TrackInfoCallback {
    final Audio224373 outer;
    final AudioItem item;

    Audio224373TrackInfoCallback(Audio224373 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo info) {
        outer.removeDialog(3);
        // Clearing first means no field from an earlier track survives.
        outer.clearTrackInfo();
        outer.trackInfoTitle = item.title;
        // A null info still shows the dialog, with empty artist, album and year; the title and
        // description always come from the item.
        if (info != null) {
            outer.trackInfoArtist = info.artist;
            outer.trackInfoAlbum = info.album;
            outer.trackInfoYear = info.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.updateTrackInfoViews();
        // showingTrackInfo is set before dialog 2 is requested.
        outer.showingTrackInfo = true;
        outer.resetTrackInfoDisplay();
        outer.showDialog(2);
    }
}
