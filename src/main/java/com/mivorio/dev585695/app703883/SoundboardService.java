/*
 * A playback service for short sounds built on AudioService. It supplies the state codes and
 * action strings the base class asks for, and routes each incoming Intent action to a base-class
 * operation. Playing while a sound already plays first seeks the current player back to zero, then
 * delegates to the base play. Audio focus is requested as transient with ducking. Once the player
 * is prepared, the service marks itself Playing, updates the notification and starts the player.
 */
package com.mivorio.dev585695.app703883;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

public class SoundboardService extends AudioService {
    @Override
    final int getPlayingState() {
        return 1;
    }

    @Override
    final int getPausedState() {
        return 2;
    }

    @Override
    public final String getPlayAction() {
        return "com.mivorio.dev585695.app703883.soundboard.action.PLAY";
    }

    @Override
    public final String getPauseAction() {
        return "com.mivorio.dev585695.app703883.soundboard.action.PAUSE";
    }

    @Override
    public final String getStopAction() {
        return "com.mivorio.dev585695.app703883.soundboard.action.STOP";
    }

    @Override
    public final String getSkipAction() {
        return "com.mivorio.dev585695.app703883.soundboard.action.SKIP";
    }

    @Override
    public final String getRewindAction() {
        return "com.mivorio.dev585695.app703883.soundboard.action.REWIND";
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // With a null intent no action runs and the service still returns START_NOT_STICKY.
        if (intent != null) {
            final String action = intent.getAction();
            // These strings must match the ones returned by the getters above. URL,
            // PAUSE_IF_PLAYING and PLAY_IF_PAUSED have no getter and are handled only here. An
            // unknown action falls through and does nothing.
            if ("com.mivorio.dev585695.app703883.soundboard.action.PLAY".equals(action)) {
                play(intent);
            } else if ("com.mivorio.dev585695.app703883.soundboard.action.PAUSE".equals(action)) {
                pause(true);
            } else if ("com.mivorio.dev585695.app703883.soundboard.action.SKIP".equals(action)) {
                skip();
            } else if ("com.mivorio.dev585695.app703883.soundboard.action.STOP".equals(action)) {
                stop();
            } else if ("com.mivorio.dev585695.app703883.soundboard.action.REWIND".equals(action)) {
                rewind();
            } else if ("com.mivorio.dev585695.app703883.soundboard.action.URL".equals(action)) {
                playUrl(intent);
            } else if ("com.mivorio.dev585695.app703883.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
                pauseIfPlaying();
            } else if ("com.mivorio.dev585695.app703883.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
                playIfPaused(intent);
            }
        }
        // START_NOT_STICKY: if the process is killed, the system does not recreate the service
        // until a new start request arrives.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new binder wrapping this service instance.
        return new ServiceBinder<>(this);
    }

    @Override
    final void play(final Intent intent) {
        // restart from the beginning if a sound is already playing
        if (playbackState == AudioService.PlaybackState.Playing && player != null && player.canPerform(AudioPlayer.Action.SEEK_TO)) {
            player.seekTo(0);
        }
        super.play(intent);
    }

    @Override
    final void syncPlaybackState() {
        // Focus is requested only when it is not already GAINED. A refused request leaves
        // focusState as it was. AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK lets the app that held focus
        // keep playing at lower volume.
        if (focusState != AudioService.FocusState.GAINED && focusHelper != null && focusHelper.requestFocus(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)) {
            focusState = AudioService.FocusState.GAINED;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        setPlaybackState(AudioService.PlaybackState.Playing);
        // Builds the title, then the localized playing label in parentheses; a track titled Bell
        // shows as "Bell (" + label + ")".
        updateNotification(getTrackTitle() + " (" + getString(R.string.audio_notification_playing) + ')');
        startPlayer();
    }

    /**
     * This override and the ones below are empty, so the service adds no behavior on source
     * change, progress, pause, resume, completion or stop.
     */
    @Override
    protected final void onSourceChanged(String text) {
    }

    @Override
    protected final void onProgressUpdate(String uri, long ms) {
    }

    @Override
    protected final void onPlaybackPaused() {
    }

    @Override
    protected final void onPlaybackResumed() {
    }

    @Override
    protected final void onPlaybackCompleted() {
    }

    @Override
    protected final void onPlaybackStopped() {
    }
}
