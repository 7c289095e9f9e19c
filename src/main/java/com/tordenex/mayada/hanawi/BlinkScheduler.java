/*
 * Repeats a blink callback every 500 ms on a Handler tied to the looper of the thread that builds
 * the scheduler, while scheduled stays true.
 */
package com.tordenex.mayada.hanawi;

import android.os.Handler;

/**
 * Runs a task on a handler every delayMillis while scheduled is set.
 */
final class BlinkScheduler {

    final Handler handler = new Handler();
    final long delayMillis = 500;
    boolean scheduled;
    final Runnable task;

    BlinkScheduler(final Runnable blink) {
        task = new Runnable() {
            @Override
            public void run() {
                if (scheduled) {
                    blink.run();
                    // Reposts itself, so each run books the next one only while the flag holds.
                    handler.postDelayed(this, delayMillis);
                }
            }
        };
    }

    void stop() {
        scheduled = false;
        handler.removeCallbacks(task);
    }
}
