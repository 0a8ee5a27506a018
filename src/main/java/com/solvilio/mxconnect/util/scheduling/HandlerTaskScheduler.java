/*
 * Adapts an Android Handler to TaskScheduler, so delayed tasks run on that handler's looper
 * thread.
 */
package com.solvilio.mxconnect.util.scheduling;

import android.os.Handler;

public class HandlerTaskScheduler implements TaskScheduler
{
    private Handler handler;

    public HandlerTaskScheduler( Handler handler )
    {
        this.handler = handler;
    }

    @Override
    public boolean schedule( Runnable task, long delay )
    {
        // Returns the Handler's result, which is false when the message could not be queued, for
        // example because the looper is quitting.
        return handler.postDelayed( task, delay );
    }

    @Override
    public void stop()
    {
        // The null token removes every pending callback and message on this handler, including
        // ones posted by other code that shares it.
        handler.removeCallbacksAndMessages( null );
    }
}
