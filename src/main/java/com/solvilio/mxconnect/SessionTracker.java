/*
 * Supplies the USB scanner and connection manager to the same-package factories through
 * package-private methods that return each class's getInstance result.
 */
package com.solvilio.mxconnect;

import android.hardware.usb.UsbManager;

import com.solvilio.mxconnect.usb.UsbDeviceScanner;
import com.solvilio.mxconnect.usb.connection.ConnectionManager;

public class SessionTracker {

    UsbDeviceScanner usbDeviceScanner(UsbManager usbManager) {
        return UsbDeviceScanner.getInstance(usbManager);
    }

    ConnectionManager connectionManager() {
        return ConnectionManager.getInstance();
    }
}
