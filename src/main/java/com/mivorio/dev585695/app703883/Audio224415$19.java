package com.mivorio.dev585695.app703883;

import android.widget.Toast;

final class Audio224415$19
  implements Runnable
{
  final Audio224415 audio;

  Audio224415$19(Audio224415 paramAudio224415)
  {
    this.audio = paramAudio224415;
  }

  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    // Dismisses dialog 3 first; duration 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
  }
}
