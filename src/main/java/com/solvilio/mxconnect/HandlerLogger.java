/*
 * Implements TrafficLogger by writing to logcat and Log2 and, when a Handler is given, sending
 * each log line to it as message 1. Both logging methods return at once when enabled is false. For
 * traffic, only a separator and the byte count with its direction are logged; the content, offset
 * and connId are not printed. Connection ids come from a static counter shared by every instance.
 */
package com.solvilio.mxconnect;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.solvilio.mxconnect.usb.TrafficLogger;

import java.util.concurrent.atomic.AtomicInteger;

public class HandlerLogger implements TrafficLogger {
    /**
     * Static and atomic, so ids stay unique across instances and threads. They start at 1 because
     * incrementAndGet is applied to 0.
     */
    static private AtomicInteger idCounter = new AtomicInteger(0);

    private String tag;
    private boolean enabled;
    private Handler handler;

    public HandlerLogger(String tag, boolean enabled) {
        this(tag, null, enabled);
    }

    public HandlerLogger(String tag, Handler informer, boolean enabled) {
        this.tag = tag;
        this.enabled = enabled;
        this.handler = informer;
    }

    @Override
    public void logTraffic(int connId, boolean rx, byte[] content, int offset, int count) {
        if (!enabled) {
            return;
        }
        Log.d(tag, "--------------------------------------------------------------");
        Log.d(tag, count + " bytes were " + (rx ? "read" : "written") + ":\r\n");
    }

    @Override
    public int nextConnectionId() {
        return idCounter.incrementAndGet();
    }

    @Override
    public void log(String source, String text) {
        if (!enabled) {
            return;
        }

        // The handler is optional. When set, it gets message 1 carrying the same "[source] text"
        // line that goes to logcat.
        if (handler != null) {
            Message m = handler.obtainMessage(1);
            m.obj = "[" + source + "] " + text;
            m.sendToTarget();
        }

        // Log2.info takes a single string here, so the tag is put in front of the text instead of
        // passed separately.
        app.log.Log2.info(tag + " " + "[" + source + "] " + text);
        Log.i(tag, "[" + source + "] " + text);
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }
}
