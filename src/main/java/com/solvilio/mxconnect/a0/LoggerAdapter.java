package com.solvilio.mxconnect.a0;

/**
 * Forwards every call to the printer given at construction.
 */
public class LoggerAdapter implements c.d.a.d_2 {
    private final c.d.a.c_2 delegate;
    public LoggerAdapter(c.d.a.c_2 printer) {
        this.delegate = printer;
    }
    @Override
    public void a(int priority, String tag, String message) {
        delegate.a(priority, tag, message);
    }

    /**
     * Always returns true, whatever the priority or tag.
     */
    @Override
    public boolean b(int priority, String tag) {
        return true;
    }

}
