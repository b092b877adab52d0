package com.mivorio.dev585695.app703883;

final class Audio224373$16 implements TrackInfoLoader.TrackLoadListener {
    final Audio224373 this$0;
    final AudioItem val$a;

    Audio224373$16(Audio224373 audio, AudioItem item) {
        this$0 = audio;
        val$a = item;
    }

    @Override
    public final void onTrackLoaded(ShoutcastMetadata trackResult) {
        this$0.showTrackInfo(val$a, trackResult);
    }

    @Override
    public final void onTrackError(String s, int i) {
        // Only statuses -3 and -1 keep their message; all others are ignored.
        switch (i) {
            case -3:
            case -1:
                this$0.lastStatusMessage = s;
                break;
            default:
                break;
        }
    }
}
