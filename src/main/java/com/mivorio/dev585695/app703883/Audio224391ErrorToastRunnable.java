/*
 * Runnable that removes the owner activity's dialog 3 and then shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.mivorio.dev585695.app703883;

import android.widget.Toast;

final class Audio224391ErrorToastRunnable implements Runnable {
    final Audio224391 owner;
    
    Audio224391ErrorToastRunnable(Audio224391 activity) {
        this.owner = activity;
    }
    
    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
