/*
 * Produces growing delays of initialDelay + factor × base^attempts, truncated to a long, with
 * attempts rising by one after each nextDelay call. With factor 1000, base 2 and no initial delay,
 * the delays run 1000, 2000, 4000 and so on. With zeroFirst set, the first call returns 0 without
 * advancing attempts. A maxDelay of -1 means no limit; otherwise, once the next delay would exceed
 * the limit, nextDelay keeps returning maxDelay. reset restarts the sequence from the first delay.
 */
package com.solvilio.mxconnect.util.scheduling;

public class ExponentialBackoff implements BackoffPolicy
{
    private boolean zeroFirst = false;
    private long initialDelay = 0L;
    private long maxDelay = -1L;
    private int base = 0;
    private int attempts = 0;
    private long factor = 1L;
    private int callCount = 0;

    private long computeDelay()
    {
        // This check looks only at callCount, so after reset the zero delay is returned again on
        // the next first call.
        if ( zeroFirst && (callCount == 0) )
        {
            return 0L;
        }

        // Math.pow returns a double, and a result beyond the range of long is clamped to
        // Long.MAX_VALUE when it is converted back.
        return Double.valueOf( (initialDelay + ((factor) * Math.pow( base, attempts ))) ).longValue();
    }

    @Override
    public boolean isPastMaxDelay()
    {
        if ( maxDelay == -1L )
        {
            return false;
        }
        return computeDelay() > maxDelay;
    }

    @Override
    public long nextDelay()
    {
        long result = maxDelay;
        // When past the limit, attempts stays the same and the capped maxDelay is returned; for
        // example, with a limit of 5000, the sequence 1000, 2000, 4000 continues 5000, 5000.
        if ( (maxDelay == -1L) || !isPastMaxDelay() )
        {
            result = computeDelay();
            // The leading zero delay of zeroFirst does not use up an attempt, so the next call
            // still starts the curve at base^0.
            if( !zeroFirst || callCount != 0 )
            {
                attempts++;
            }
        }

        // Counted on every call, even capped ones, so zeroFirst returns zero only for the first
        // call after construction or reset.
        callCount++;

        return result;
    }

    @Override
    public void reset()
    {
        attempts = 0;
        callCount = 0;
    }

    /**
     * Fields left unset keep the defaults shown: no limit, factor 1, base 0 and initial delay 0;
     * attempts always starts at 0.
     */
    public static class Builder
    {
        private boolean zeroFirst = false;
        private long initialDelay;
        private long maxDelay = -1L;
        private int base = 0;
        private int attempts = 0;
        private long factor = 1L;

        public ExponentialBackoff build()
        {
            ExponentialBackoff backoff = new ExponentialBackoff();
            backoff.zeroFirst = zeroFirst;
            backoff.initialDelay = initialDelay;
            backoff.maxDelay = maxDelay;
            backoff.base = base;
            backoff.attempts = attempts;
            backoff.factor = factor;

            return backoff;
        }

        public Builder setZeroFirst( boolean zeroFirst )
        {
            this.zeroFirst = zeroFirst;
            return this;
        }

        public Builder setMaxDelay( long maxDelay )
        {
            this.maxDelay = maxDelay;
            return this;
        }

        public Builder setBase( int base )
        {
            this.base = base;
            return this;
        }

        public Builder setFactor( long factor )
        {
            this.factor = factor;
            return this;
        }

        public Builder setInitialDelay( long initialDelay )
        {
            this.initialDelay = initialDelay;
            return this;
        }
    }
}
