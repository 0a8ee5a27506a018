/*
 * Abstract event sink over a handler of any type, which subclasses implement.
 */
package com.solvilio.mxconnect.usb.notify;

public abstract class Notifier<H> {

    protected H handler;

    /**
     * Package-private, so only subclasses in this package can be created.
     */
    Notifier(H handler) {
        this.handler = handler;
    }

    public abstract  void sendEvent(NotifyEvent event);

    public abstract void sendEventWithData(NotifyEvent event, Object data);

}
