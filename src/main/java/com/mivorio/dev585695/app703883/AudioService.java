package com.mivorio.dev585695.app703883;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Plays a Playlist's items and reports its state by broadcast.
 */
public class AudioService extends Service {
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
