package com.mivorio.dev585695.app703883;

final class Audio224373$17 implements TrackInfoCallback {
    final Audio224373 this$0;
    final AudioItem val$a;

    Audio224373$17(Audio224373 audio, AudioItem item) {
        this$0 = audio;
        val$a = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackinfo) {
        // The progress dialog 3 is removed before dialog 2 is shown.
        this$0.removeDialog(3);
        this$0.clearTrackInfo();
        this$0.infoTitle = val$a.title;
        // A null result leaves artist, album and details empty, never null.
        if (trackinfo != null) {
            this$0.infoArtist = trackinfo.artist;
            this$0.infoAlbum = trackinfo.album;
            this$0.infoDetails = trackinfo.year;
        } else {
            this$0.infoArtist = "";
            this$0.infoAlbum = "";
            this$0.infoDetails = "";
        }
        this$0.infoComment = "";
        this$0.infoDescription = val$a.description;
        this$0.updateTrackInfoViews();
        // trackInfoReady is set before dialog 2 is requested.
        this$0.trackInfoReady = true;
        this$0.resetTrackInfoDisplay();
        this$0.showDialog(2);
    }
}
