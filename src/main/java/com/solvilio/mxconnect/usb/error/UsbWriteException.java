/*
 * Checked exception whose message is always the same fixed ENODEV text.
 */
package com.solvilio.mxconnect.usb.error;

public class UsbWriteException extends Exception {

    public UsbWriteException() {
        super("write failed: ENODEV (No such device)");
    }
}
