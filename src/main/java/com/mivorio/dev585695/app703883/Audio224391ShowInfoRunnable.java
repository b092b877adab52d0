/*
 * Runs for one activity and item: it removes progress dialog 3, stops the refresh spinner, sets
 * the owner's fields, refreshes the adapter and opens dialog 2.
 */
package com.mivorio.dev585695.app703883;

/**
 * Shows track info for the item with only its title and description.
 */
final class Audio224391ShowInfoRunnable implements Runnable {
    final Audio224391 owner;
    final AudioItem item;
    
    Audio224391ShowInfoRunnable(Audio224391 activity, AudioItem audioItem) {
        this.owner = activity;
        this.item = audioItem;
    }
    
    @Override
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.stopRefreshSpinner();
        // Every field is overwritten, so nothing from an earlier item remains, and artist, album,
        // year and Shoutcast stay blank.
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.refreshAdapter();
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
