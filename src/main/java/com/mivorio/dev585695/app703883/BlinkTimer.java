package com.mivorio.dev585695.app703883;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task every 500 ms on the main thread until stopped; the screens blink the elapsed time
 * with it while playback is paused.
 */
final class BlinkTimer {
    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            task.run();
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    BlinkTimer(Runnable task) {
        this.task = task;
    }

    /** Starts the timer, restarting it if it runs already. */
    void start() {
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, INTERVAL_MILLIS);
    }

    void stop() {
        handler.removeCallbacks(tick);
    }
}
