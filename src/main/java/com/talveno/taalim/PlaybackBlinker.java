/*
 * blinkRunnable calls the tick and then reposts itself on handler every 500 ms for as long as
 * running stays true.
 */
package com.talveno.taalim;

import android.os.Handler;

/**
 * Runs a tick every interval while running, to blink the time of a paused track. The owner starts
 * it by posting blinkRunnable and setting running, and stops it by removing the callback.
 */
public class PlaybackBlinker {
    /**
     * new Handler() binds to the Looper of the thread that constructs the blinker, so ticks run on
     * that thread.
     */
    public final Handler handler = new Handler();
    public final long interval = 500;
    public boolean running;
    public final Runnable blinkRunnable;

    public PlaybackBlinker(final Runnable tick) {
        blinkRunnable = new Runnable() {
            @Override
            public void run() {
                tick.run();
                // Clearing running stops the chain after one more tick; removing the callback from
                // handler stops it at once.
                if (running) {
                    handler.postDelayed(this, interval);
                }
            }
        };
    }
}
