/*
 * Bridges a metadata lookup for one item to Audio224373. Results go to showTrackInfo, which posts
 * to the UI thread, and errors can only update lastBadHtml, never a dialog.
 */
package com.mivorio.dev585695.app703883;

final class Audio224373TrackListener implements TrackInfoLoader.TrackLoadListener {
    final Audio224373 outer;
    final AudioItem item;

    Audio224373TrackListener(Audio224373 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackLoaded(ShoutcastMetadata trackResult) {
        // A null result is allowed; showTrackInfo then shows the item's own title.
        outer.showTrackInfo(item, trackResult);
    }

    @Override
    public final void onTrackError(String url, int code) {
        // Only codes -3 and -1 keep the url; all others are ignored.
        switch (code) {
            case -3:
            case -1:
                outer.lastBadHtml = url;
                break;
            default:
                break;
        }
    }
}
