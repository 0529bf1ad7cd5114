/*
 * Schedules a repeating callback on the main looper: start() posts the loop runnable once, and
 * each run of loop calls the tick and then posts itself again, so ticks keep coming until stop()
 * removes the pending post. The running flag keeps a second start() from posting a second chain,
 * which would double the tick rate.
 */
package com.EvroFen.Femea.de.Curio;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every INTERVAL_MS from start() until stop(). The screens flip the
 * current time's visibility with it while playback is paused.
 */
public class BlinkTimer {
    private static final long INTERVAL_MS = 500;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;
    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            tick.run();
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    public BlinkTimer(Runnable tick) {
        this.tick = tick;
    }

    /** Starts the ticks; a timer already running is left as it is. */
    public void start() {
        if (!running) {
            running = true;
            // The first tick comes one interval after start(), not at once.
            handler.postDelayed(loop, INTERVAL_MS);
        }
    }

    /** Stops the ticks and drops a pending one. */
    public void stop() {
        running = false;
        handler.removeCallbacks(loop);
    }
}
