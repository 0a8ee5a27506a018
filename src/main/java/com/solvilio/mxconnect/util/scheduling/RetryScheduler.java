/*
 * Posts a task through a TaskScheduler after a delay taken from a BackoffPolicy, until the policy
 * reports it has passed its limit.
 */
package com.solvilio.mxconnect.util.scheduling;

public class RetryScheduler
{
    private TaskScheduler scheduler;
    private BackoffPolicy backoff;

    public RetryScheduler( TaskScheduler scheduler, BackoffPolicy backoff )
    {
        this.scheduler = scheduler;
        this.backoff = backoff;
    }

    public BackoffPolicy getBackoff()
    {
        return backoff;
    }

    /**
     * Checks the limit before asking for a delay, so a capped delay is never scheduled; a false
     * return means nothing was posted and the caller must stop retrying or reset the backoff.
     */
    public boolean postIfDue( Runnable task )
    {
        if ( !backoff.isPastMaxDelay() )
        {
            long delay = backoff.nextDelay();
            scheduler.schedule( task, delay );
            return true;
        }
        return false;
    }

    /**
     * Only pending tasks are dropped; the backoff keeps its count, so call getBackoff().reset() to
     * start the delays over.
     */
    public void cancel()
    {
        scheduler.stop();
    }
}
