package com.mivorio.dev585695.app703883;

import android.content.Context;
import android.media.AudioManager;

/**
 * Requests audio focus on the music stream for an AudioService and pauses the service when the
 * focus is lost.
 */
class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {
    private final AudioService service;
    private final AudioManager audioManager;

    AudioFocusHelper(AudioService service) {
        this.service = service;
        audioManager = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
    }

    /** Requests focus for the AudioManager duration hint; true if it was granted. */
    boolean requestFocus(int durationHint) {
        return audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, durationHint)
                == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // Every kind of loss is negative; the service no longer holds the focus.
        if (focusChange < 0) {
            service.focusState = null;
            service.pauseIfPlaying();
        }
    }
}
