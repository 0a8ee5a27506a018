/*
 * Delivers notifier events to an Android Handler as Messages, with the event code as what and
 * optional data as obj. A null handler drops events silently.
 */
package com.solvilio.mxconnect.usb.notify;

import android.os.Handler;
import android.os.Message;

public class HandlerNotifier extends Notifier<Handler> {

    public HandlerNotifier(Handler handler) {
        super(handler);
    }

    @Override
    public void sendEvent(NotifyEvent event) {
        if (handler != null) {
            // sendToTarget queues the message for the handler's own thread, so the receiver runs
            // there and not on the caller's thread.
            Message.obtain(handler, event.getCode()).sendToTarget();
        }
    }

    @Override
    public void sendEventWithData(NotifyEvent event, Object data) {
        if (handler != null) {
            Message.obtain(handler, event.getCode(), data).sendToTarget();
        }
    }

}
