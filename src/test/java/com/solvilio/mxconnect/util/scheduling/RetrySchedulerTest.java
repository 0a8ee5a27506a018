/*
 * Checks RetryScheduler with an ExponentialBackoff, using a TaskScheduler that records the delay
 * of each schedule call and never runs the task. postIfDue keeps scheduling until the backoff
 * passes its max delay, and reset() starts the sequence over from zero.
 */
package com.solvilio.mxconnect.util.scheduling;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class RetrySchedulerTest {

    /** The reconnect back-off of MXConnectService: 0 ms, then 500 ms doubling up to the 2 s cap. */
    @Test
    public void delaysDoubleUpToTheCapThenRetriesStopUntilReset() {
        List<Long> delays = new ArrayList<>();
        TaskScheduler recorder = new TaskScheduler() {
            @Override
            public boolean schedule(Runnable task, long delayMs) {
                // List.add always returns true, so every schedule call reports success.
                return delays.add(delayMs);
            }

            @Override
            public void stop() {
            }
        };
        // Delays come as 0, then 500 × 2^k: 500, 1000, 2000. The next doubling would pass the 2000
        // cap, so postIfDue returns false there instead of scheduling.
        RetryScheduler retry = new RetryScheduler(recorder, new ExponentialBackoff.Builder()
                .setInitialDelay(0).setZeroFirst(true).setBase(2).setFactor(500).setMaxDelay(2000).build());
        Runnable task = () -> { };

        while (retry.postIfDue(task)) {
            // Guard against an endless loop: ten recorded delays fail the test.
            assertTrue(delays.size() < 10);
        }
        assertEquals(Arrays.asList(0L, 500L, 1000L, 2000L), delays);
        assertTrue(retry.getBackoff().isPastMaxDelay());

        retry.getBackoff().reset();
        assertFalse(retry.getBackoff().isPastMaxDelay());
        assertTrue(retry.postIfDue(task));
        // After reset the first delay is 0 again, recorded as the fifth entry.
        assertEquals(0L, (long) delays.get(4));
    }
}
