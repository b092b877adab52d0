/*
 * Runs for one activity and item. It removes the progress dialog, stops the refresh spinner,
 * writes the owner's fields, rebinds the playlist adapter and shows the track info dialog, using
 * the activity's named dialog ids.
 */
package com.mivorio.dev585695.app703883;

/**
 * Shows track info for the item with only its title and description.
 */
final class Audio224399ShowInfoRunnable implements Runnable {
    final Audio224399 owner;
    final AudioItem item;
    
    Audio224399ShowInfoRunnable(Audio224399 activity, AudioItem audioItem) {
        this.owner = activity;
        this.item = audioItem;
    }
    
    @Override
    public final void run() {
        this.owner.removeDialog(Audio224399.GETTING_TRACK_INFO_DIALOG_ID);
        this.owner.stopRefreshSpinner();
        // Every field is overwritten, so no value from an earlier item is left in the dialog.
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.bindPlaylistAdapter();
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(Audio224399.TRACK_INFO_DIALOG_ID);
    }
}
