package com.mivorio.dev585695.app703883;

import android.widget.Toast;

/**
 * outer serves as the Context for the long toast, shown after the progress dialog is removed.
 */
final class Audio224376ErrorToastRunnable implements Runnable {
  final Audio224376 outer;
  Audio224376ErrorToastRunnable(Audio224376 outer) {
    this.outer=outer;
  }
  @Override
  public final void run() {
    outer.removeDialog(Audio224376.IDD_PROGRESS);
    Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
