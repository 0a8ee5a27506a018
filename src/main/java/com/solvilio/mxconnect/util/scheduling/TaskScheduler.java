/*
 * Runs tasks after a delay in milliseconds, and stop drops the pending tasks.
 */
package com.solvilio.mxconnect.util.scheduling;

public interface TaskScheduler
{
    boolean schedule( Runnable task, long delayMs );
    void stop();
}
