/*
 * Listener for one item: a loaded ShoutcastMetadata goes to the owner's showTrackInfo, and on an
 * error the raw data is kept only for types -1 and -3.
 */
package com.mivorio.dev585695.app703883;

final class Audio224391TrackListener implements TrackInfoLoader.TrackLoadListener {
    final Audio224391 owner;
    final AudioItem item;
    
    Audio224391TrackListener(Audio224391 activity, AudioItem audioItem) {
        this.owner = activity;
        this.item = audioItem;
    }
    
    @Override
    public final void onTrackLoaded(ShoutcastMetadata metadata) {
        this.owner.showTrackInfo(this.item, metadata);
    }
    
    @Override
    public final void onTrackError(String rawData, int type) {
        // Any other type leaves lastBadHtml as it was.
        switch(type) {
            case -1:
            case -3:
                this.owner.lastBadHtml = rawData;
                break;
        }
    }
}
