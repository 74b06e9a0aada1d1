/*
 * Blocks the calling thread for a wall-clock duration by waiting on a fresh lock condition that no
 * other code can signal.
 */
package com.ixtatia.dashcamng.android.util;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public class ThreadSleeper {
    public static void sleep(long millis) {
        sleepFor(millis, TimeUnit.MILLISECONDS);
    }

    public static void sleepFor(long duration, TimeUnit unit) {
        long currentTime = System.currentTimeMillis();
        // For example, sleep(500) at time 1000 gives an end of 1500; a wake at 1300 leaves 200
        // more to wait. Zero or negative durations return at once.
        final long endTime = unit.toMillis(duration) + currentTime;

        ReentrantLock lock = new ReentrantLock();
        Condition sleepCondition = lock.newCondition();

        // wait again for the remaining time after early wake-ups
        while (true) {
            long remaining = endTime - currentTime;
            if (remaining <= 0) {
                return;
            }
            try {
                lock.lockInterruptibly();
                sleepCondition.await(remaining, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            } finally {
                if (lock.isHeldByCurrentThread()) {
                    lock.unlock();
                }
            }
            currentTime = System.currentTimeMillis();
        }
    }
}
