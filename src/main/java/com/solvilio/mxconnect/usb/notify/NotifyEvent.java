/*
 * Events a connection reports, each with a fixed integer code from 1 to 7. HandlerNotifier sends
 * that code as a Message's what, and fromCode maps a received code back to its event.
 */
package com.solvilio.mxconnect.usb.notify;

public enum NotifyEvent {
    CONNECTED(1),
    READ(2),
    DISCONNECTED(3),
    DISCONNECTED_WITH_ERROR(4),
    WRITE_ERROR(5),
    SECURITY_ERROR(6),
    NO_ACCESSORY_ERROR(7);

    private final int code;

    NotifyEvent(int code) {
        this.code = code;
    }

    /**
     * Returns null for any code outside 1 to 7, such as 0 or 8, so callers must check the result
     * before using it.
     */
    public static NotifyEvent fromCode(int type) {
        if (type == CONNECTED.code) {
            return CONNECTED;
        } else if (type == READ.code) {
            return READ;
        } else if (type == DISCONNECTED.code) {
            return DISCONNECTED;
        } else if (type == DISCONNECTED_WITH_ERROR.code) {
            return DISCONNECTED_WITH_ERROR;
        } else if (type == WRITE_ERROR.code) {
            return WRITE_ERROR;
        } else if (type == SECURITY_ERROR.code) {
            return SECURITY_ERROR;
        } else if (type == NO_ACCESSORY_ERROR.code) {
            return NO_ACCESSORY_ERROR;
        } else {
            return null;
        }
    }

    public int getCode() {
        return code;
    }

}
