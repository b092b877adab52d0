/*
 * Callback that, once track info arrives, closes dialog 3, stops the owner's refresh spinner,
 * copies the item and info fields into the owner, refreshes its adapter and opens dialog 2.
 */
package com.mivorio.dev585695.app703883;

final class Audio224391TrackInfoCallback implements TrackInfoCallback {
    final Audio224391 owner;
    final AudioItem item;
    
    Audio224391TrackInfoCallback(Audio224391 activity, AudioItem audioItem) {
        this.owner = activity;
        this.item = audioItem;
    }
    
    @Override
    public final void onTrackInfoLoaded(TrackInfo info) {
        this.owner.removeDialog(3);
        this.owner.stopRefreshSpinner();
        this.owner.trackInfoTitle = this.item.title;
        // A null info still opens the dialog, with artist, album and year set to empty strings
        // rather than null.
        if(info != null) {
            this.owner.trackInfoArtist = info.artist;
            this.owner.trackInfoAlbum = info.album;
            this.owner.trackInfoYear = info.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.refreshAdapter();
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
