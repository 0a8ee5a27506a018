/*
 * Supplies a sequence of retry delays, reports when the next delay would exceed a limit, and
 * restarts the sequence.
 */
package com.solvilio.mxconnect.util.scheduling;

public interface BackoffPolicy
{
    boolean isPastMaxDelay();

    long nextDelay();

    void reset();
}
