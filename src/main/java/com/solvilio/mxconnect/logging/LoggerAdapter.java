/*
 * Adapts a Sink to the Tree interface. Each log call passes straight through to the sink, and
 * isLoggable accepts every priority and tag.
 */
package com.solvilio.mxconnect.logging;

/**
 * Forwards every call to the sink given at construction.
 */
public class LoggerAdapter implements app.log.Tree {
    private final app.log.Sink delegate;
    public LoggerAdapter(app.log.Sink sink) {
        this.delegate = sink;
    }
    @Override
    public void log(int priority, String tag, String message) {
        delegate.log(priority, tag, message);
    }

    @Override
    public boolean isLoggable(int priority, String tag) {
        return true;
    }

}
