/*
 * Removes progress dialog 3 and shows the unable_to_get_track_info message as a long toast. Dialog
 * 2 stays closed.
 */
package com.mivorio.dev585695.app703883;

import android.widget.Toast;

final class Audio224415ErrorToastRunnable
  implements Runnable
{
  final Audio224415 outer;

  Audio224415ErrorToastRunnable(Audio224415 outer)
  {
    this.outer = outer;
  }

  @Override
  public final void run()
  {
    this.outer.removeDialog(3);
    Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
