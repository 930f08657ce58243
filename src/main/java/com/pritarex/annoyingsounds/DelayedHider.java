package com.pritarex.annoyingsounds;

import android.os.Handler;

/**
 * Runs an action every delay milliseconds on the main thread while running is set: the owner posts
 * task once and sets running; clearing running ends the repeats.
 */
public class DelayedHider {
    final Handler handler = new Handler();
    final long delay = 500L;
    boolean running;
    final Runnable task;

    public DelayedHider(final Runnable action) {
        task = new Runnable() {
            @Override
            public void run() {
                action.run();
                if(running) {
                    handler.postDelayed(this, delay);
                }
            }
        };
    }
}
