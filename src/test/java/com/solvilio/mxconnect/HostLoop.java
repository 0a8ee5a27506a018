/*
 * Test helpers that pump Robolectric's paused main looper from the test thread until a condition
 * holds, failing after ten seconds of real time. They also read back the broadcasts the shadow
 * application recorded.
 */
package com.solvilio.mxconnect;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The app works on its own threads, so tests run the main looper until a condition holds. */
public final class HostLoop {
    private HostLoop() {
    }

    /** Runs the main looper, and its clock, in 100 ms steps until the condition holds (10 s at most). */
    public static void waitFor(BooleanSupplier condition) {
        // Nothing extra runs between steps.
        waitFor(condition, () -> { });
    }

    /** As waitFor, running afterEachStep after each step of the looper. */
    public static void waitFor(BooleanSupplier condition, Runnable afterEachStep) {
        // Sleeps 10 ms after each 100 ms step, so the looper clock runs well ahead of real time.
        poll(condition, 10, () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            afterEachStep.run();
        });
    }

    /** As waitFor, in steps of the given length with sleeps as long, so its clock runs no faster than real time. */
    public static void waitFor(BooleanSupplier condition, Duration step) {
        // The sleep equals the step, so real time keeps pace with the looper clock.
        poll(condition, step.toMillis(), () -> shadowOf(Looper.getMainLooper()).idleFor(step));
    }

    /** Runs what is due on the main looper, without moving its clock, until the condition holds (10 s at most). */
    public static void idleUntil(BooleanSupplier condition) {
        // Idling happens inside the condition, so the condition is checked right after each idle;
        // the 5 ms sleep gives the app's threads time to post more work.
        poll(() -> {
            shadowOf(Looper.getMainLooper()).idle();
            return condition.getAsBoolean();
        }, 5, () -> { });
    }

    /** The broadcasts sent so far with this action, oldest first. */
    public static List<Intent> broadcasts(Context context, String action) {
        List<Intent> found = new ArrayList<>();
        // Every broadcast the shadow application recorded, in send order; the cast needs the
        // application context to be an Application.
        for (Intent intent : shadowOf((Application) context.getApplicationContext()).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) found.add(intent);
        }
        return found;
    }

    /** The last broadcast sent with this action, or an empty Intent when there is none. */
    public static Intent last(Context context, String action) {
        List<Intent> found = broadcasts(context, action);
        // An empty Intent instead of null, so callers can read extras without a null check; its
        // action is null.
        return found.isEmpty() ? new Intent() : found.get(found.size() - 1);
    }

    /** Waits (as waitFor) until a broadcast with this action is sent and returns the last one. */
    public static Intent awaitBroadcast(Context context, String action) {
        // If several broadcasts arrived during the wait, the newest is returned, not the first.
        waitFor(() -> !broadcasts(context, action).isEmpty());
        return last(context, action);
    }

    private static void poll(BooleanSupplier condition, long sleepMs, Runnable step) {
        long end = System.currentTimeMillis() + 10_000;
        // The condition is tested before any step, so one that already holds returns at once
        // without idling.
        while (!condition.getAsBoolean()) {
            // The deadline is wall-clock time, not the looper clock.
            assertTrue("timed out", System.currentTimeMillis() < end);
            step.run();
            try {
                Thread.sleep(sleepMs);
            } catch (InterruptedException e) {
                // An interrupted sleep fails the test instead of being swallowed.
                throw new AssertionError(e);
            }
        }
    }
}
