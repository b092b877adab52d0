/*
 * Registers the low-importance playback notification channel, on Android O and later only, where
 * channels exist. init must run before anything posts on PLAYBACK_CHANNEL.
 */
package com.mivorio.dev585695.app703883;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

/**
 * Startup work: creates the notification channel that AudioService posts its notification on.
 */
final class AppInitializer {
    static final String PLAYBACK_CHANNEL = "playback";

    static void init(Context app) {
        // Older releases have no channels, so nothing is done.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(PLAYBACK_CHANNEL,
                    app.getString(R.string.playback_channel_name), NotificationManager.IMPORTANCE_LOW);
            app.getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
    }
}
