package com.mivorio.dev585695.app703883;

import android.widget.Toast;

/**
 * activity serves as the Context for the long toast, shown after the progress dialog is removed.
 */
final class Audio224376ErrorToastRunnable implements Runnable {
  final Audio224376 activity;
  Audio224376ErrorToastRunnable(Audio224376 activity) {
    this.activity=activity;
  }
  @Override
  public final void run() {
    activity.removeDialog(Audio224376.IDD_PROGRESS);
    Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
