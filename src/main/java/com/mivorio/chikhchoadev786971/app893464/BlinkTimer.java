/*
 * Repeats a tick on a Handler every 500 ms. The task runs the tick and then reposts itself only
 * while running is true, so clearing running ends the chain after the tick in progress.
 */
package com.mivorio.chikhchoadev786971.app893464;

import android.os.Handler;

/**
 * Runs a tick every interval while running; the owner posts the first tick and removes it to stop.
 */
class BlinkTimer {
    /**
     * The no-argument Handler is bound to the looper of the thread that creates the timer, so
     * every tick runs on that thread.
     */
    final Handler handler = new Handler();
    final long interval = 500;
    boolean running;
    final Runnable task;

    BlinkTimer(final Runnable tick) {
        task = new Runnable() {
            @Override
            public void run() {
                tick.run();
                if (running)
                    handler.postDelayed(this, interval);
            }
        };
    }
}
