package com.mivorio.dev585695.app703883;

import android.widget.Toast;

/**
 * Closes the progress dialog and shows a long toast. No track info fields are touched and the
 * track info dialog is not shown.
 */
final class Audio224399ErrorToastRunnable implements Runnable {
    final Audio224399 owner;
    
    Audio224399ErrorToastRunnable(Audio224399 activity) {
        this.owner = activity;
    }
    
    @Override
    public final void run() {
        this.owner.removeDialog(Audio224399.GETTING_TRACK_INFO_DIALOG_ID);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
