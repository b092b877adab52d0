/*
 * Mirrors MediaPlayer's state machine in a private field. Each overridden lifecycle call forwards
 * to MediaPlayer first, and records the new state only if that call returned without throwing. The
 * prepared, completion and error listeners are wrapped so the field changes before the caller's
 * listener runs. canPerform reads the field alone and ignores the action it is given.
 */
package com.mivorio.dev585695.app703883;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

import java.io.IOException;

/**
 * A MediaPlayer that keeps track of its own state, so callers can ask whether an action is
 * allowed before they take it.
 */
class AudioPlayer extends MediaPlayer {
    enum Action { SEEK_TO }

    private enum State { IDLE, INITIALIZED, PREPARING, PREPARED, STARTED, PAUSED, STOPPED, COMPLETED, ERROR, END }

    private State state = State.IDLE;

    /** True if the player's current state allows the action. */
    boolean canPerform(Action action) {
        // SEEK_TO is the only action, so the test is the same for any argument: PREPARED, STARTED,
        // PAUSED or COMPLETED.
        return state == State.PREPARED || state == State.STARTED || state == State.PAUSED
                || state == State.COMPLETED;
    }

    @Override
    public void setDataSource(String path) throws IOException {
        super.setDataSource(path);
        // If super throws, the assignment is skipped and the old state remains.
        state = State.INITIALIZED;
    }

    @Override
    public void setDataSource(AssetFileDescriptor afd) throws IOException {
        super.setDataSource(afd);
        state = State.INITIALIZED;
    }

    @Override
    public void prepareAsync() {
        super.prepareAsync();
        // Stays PREPARING until the wrapped prepared listener fires.
        state = State.PREPARING;
    }

    @Override
    public void start() {
        super.start();
        state = State.STARTED;
    }

    @Override
    public void pause() {
        super.pause();
        state = State.PAUSED;
    }

    @Override
    public void stop() {
        super.stop();
        state = State.STOPPED;
    }

    @Override
    public void reset() {
        super.reset();
        // Returns to IDLE from any state, ERROR included.
        state = State.IDLE;
    }

    @Override
    public void release() {
        super.release();
        state = State.END;
    }

    @Override
    public void setOnPreparedListener(final OnPreparedListener listener) {
        super.setOnPreparedListener(new OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Set before forwarding, so the caller's onPrepared already sees canPerform return
                // true.
                state = State.PREPARED;
                listener.onPrepared(mp);
            }
        });
    }

    @Override
    public void setOnCompletionListener(final OnCompletionListener listener) {
        super.setOnCompletionListener(new OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                state = State.COMPLETED;
                listener.onCompletion(mp);
            }
        });
    }

    @Override
    public void setOnErrorListener(final OnErrorListener listener) {
        super.setOnErrorListener(new OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                state = State.ERROR;
                // If the caller's listener returns false, MediaPlayer then calls the completion
                // listener, which moves the state on from ERROR to COMPLETED.
                return listener.onError(mp, what, extra);
            }
        });
    }
}
