package com.mivorio.dev585695.app703883;

import android.widget.Toast;

final class Audio224373$19 implements Runnable {
    final Audio224373 this$0;

    Audio224373$19(Audio224373 audio) {
        this$0 = audio;
    }

    @Override
    public final void run() {
        // On this path only a toast is shown, and dialog 2 is not opened.
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
