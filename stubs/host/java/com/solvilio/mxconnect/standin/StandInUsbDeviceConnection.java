// Stand-in (host side, for the stand-in reader device): a Robolectric shadow of UsbDeviceConnection.
package com.solvilio.mxconnect.standin;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

/**
 * Part of the stand-in reader (see StandInReader): bulk writes go to the attached reader, bulk
 * reads of an IN endpoint are served from its replies (blocking, -1 once closed or detached).
 * Robolectric's own shadow writes every bulk transfer to one outgoing pipe, whatever its direction.
 */
@Implements(UsbDeviceConnection.class)
public class StandInUsbDeviceConnection extends ShadowUsbDeviceConnection {
    private volatile StandInReader reader;
    private volatile boolean closed;

    @Override
    @Implementation
    protected boolean claimInterface(UsbInterface intf, boolean force) {
        reader = StandInReader.current;
        if (reader == null || !reader.isAttached()) return false;
        reader.onLinkOpened();
        closed = false;
        return super.claimInterface(intf, force);
    }

    @Override
    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        StandInReader r = reader;
        if (r == null || closed || !r.isAttached()) return -1;
        if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) return r.takeReply(buffer, offset, length, timeout, this);
        r.receive(buffer, offset, length);
        // Every write is reported as sent in full at once and the timeout is not used, unlike
        // Android, whose bulkTransfer gives a negative value when the transfer fails.
        return length;
    }

    @Override
    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        return bulkTransfer(endpoint, buffer, 0, length, timeout);
    }

    @Implementation
    protected void close() {
        // This only marks the connection closed; Android's close also releases the device and its
        // file descriptor.
        closed = true;
    }

    boolean isClosed() {
        return closed;
    }
}
