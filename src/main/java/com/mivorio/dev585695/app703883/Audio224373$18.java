package com.mivorio.dev585695.app703883;

final class Audio224373$18 implements Runnable {
    final Audio224373 this$0;
    final AudioItem val$a;

    Audio224373$18(Audio224373 audio, AudioItem item) {
        this$0 = audio;
        val$a = item;
    }

    @Override
    public final void run() {
        // Fallback that still opens dialog 2, with title and description only and the other fields
        // blank.
        this$0.removeDialog(3);
        this$0.clearTrackInfo();
        this$0.resetTrackInfoDisplay();
        this$0.infoTitle = val$a.title;
        this$0.infoArtist = "";
        this$0.infoAlbum = "";
        this$0.infoDetails = "";
        this$0.infoComment = "";
        this$0.infoDescription = val$a.description;
        this$0.updateTrackInfoViews();
        this$0.trackInfoReady = true;
        this$0.showDialog(2);
    }
}
