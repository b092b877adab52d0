/*
 * Dismisses dialog 3 on the outer Audio224373 screen and shows a long unable_to_get_track_info
 * toast in its place.
 */
package com.mivorio.dev585695.app703883;

import android.widget.Toast;

final class Audio224373ErrorToastRunnable implements Runnable {
    final Audio224373 outer;

    Audio224373ErrorToastRunnable(Audio224373 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
