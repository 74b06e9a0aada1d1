/*
 * Polls a condition in a loop, draining the Robolectric main looper before each check and failing
 * the test with an AssertionError once the timeout has passed.
 */
package com.ixtatia.dashcamng.android;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

/**
 * Runs the main looper until a condition holds: work of background threads (AsyncTask results,
 * local broadcasts) reaches the main thread only when it idles.
 */
public final class Idle {
    private Idle() {
    }

    public static void until(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // The condition is tested after each idle and before the deadline check, so a
            // condition met on the last round still passes.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not reached in " + timeoutMs + " ms");
            }
            try {
                // The pause gives background threads real time to post more work; a 100 ms timeout
                // allows about five rounds.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
