/*
 * Talks to a USB device over its CDC data interface through Android's USB host API, as the
 * concrete transport for Connection. doConnect finds the bulk endpoints, opens and claims the
 * device, clears any halted endpoint and raises DTR on the control interface, all within one
 * overall timeout. doDisconnect lowers DTR and releases the device. readBytes and writeBytes move
 * data over the bulk IN and OUT endpoints and need a successful doConnect first.
 */
package com.solvilio.mxconnect.usb.connection;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.solvilio.mxconnect.usb.notify.Notifier;

import java.io.IOException;
import java.util.Arrays;
import java.util.Date;

public class UsbConnection extends Connection {
    private UsbManager usbManager;
    private UsbDevice usbDevice;
    private UsbDeviceConnection connection;
    private UsbInterface dataInterface;
    private UsbEndpoint inputEndpoint;
    private UsbEndpoint outputEndpoint;
    /**
     * Number of the communication-class interface, used as wIndex in both DTR requests.
     */
    private int controlInterfaceIndex;

    public UsbConnection(final UsbManager manager, final UsbDevice device, final Notifier notifier) {
        super(notifier);
        usbManager = manager;
        usbDevice = device;
        logEvent("MXUsbDeviceConnection", "Created");
    }

    /**
     * Scans every interface. When several interfaces match, later ones overwrite what earlier ones
     * set. The method succeeds only when both a bulk IN and a bulk OUT endpoint were found on a
     * CDC data interface.
     */
    private boolean findEndpoints() {
        for (int i = 0; i < usbDevice.getInterfaceCount(); i++) {
            if (usbDevice.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_COMM) {
                // This is the interface's number. It is later sent as wIndex of the DTR request.
                controlInterfaceIndex = usbDevice.getInterface(i).getId();
            }
            if (usbDevice.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_CDC_DATA) {
                dataInterface = usbDevice.getInterface(i);
                // Sorts the data interface's endpoints by direction. Endpoints of any other
                // direction are ignored.
                for (int j = 0; j < dataInterface.getEndpointCount(); j++) {
                    switch (dataInterface.getEndpoint(j).getDirection()) {
                    case UsbConstants.USB_DIR_OUT:
                        outputEndpoint = dataInterface.getEndpoint(j);
                        break;
                    case UsbConstants.USB_DIR_IN:
                        inputEndpoint = dataInterface.getEndpoint(j);
                        break;
                    default:
                        break;
                    }
                }
            }
        }
        return !((inputEndpoint == null) || (outputEndpoint == null));
    }

    @Override
    protected int doConnect(final int timeout) throws IOException {
        // Endpoints must be found before openDevice, because the claim and all later transfers
        // rely on dataInterface and both endpoint fields.
        if (!findEndpoints()) {
            logEvent("MXUsbDeviceConnection.connect", "Endpoints not found.");
            throw new IOException("Endpoints not found.");
        }

        connection = usbManager.openDevice(usbDevice);
        // A null connection is reported as an unchecked SecurityException, not an IOException, so
        // callers must handle both.
        if (connection == null) {
            throw new SecurityException("Permission denied for the device.");
        }

        // The second argument forces the claim, detaching any kernel driver that holds the
        // interface.
        if (!connection.claimInterface(dataInterface, true)) {
            logEvent("MXUsbDeviceConnection.connect", "Interface could not be claimed.");
            throw new IOException("Interface could not be claimed.");
        }

        // All later steps share one budget measured from this moment.
        final Date connectStart = new Date();
        final byte[] buff = new byte[2];
        int millis;

        // Read the output endpoint status and clear its halt flag if it is set
        millis = timeout == 0 ? 0 : timeout - (int) (new Date().getTime() - connectStart.getTime());
        // Standard GET_STATUS request (bRequest 0x00) sent to an endpoint recipient (0x02), with
        // wIndex set to the OUT endpoint address. A failed status read is skipped rather than
        // treated as an error.
        if (connection.controlTransfer(
                UsbConstants.USB_DIR_IN | UsbConstants.USB_TYPE_STANDARD | 0x02,
                0x00,
                0x00,
                outputEndpoint.getEndpointNumber() | UsbConstants.USB_DIR_OUT,
                buff, 2, millis) >= 0) {
            // Bit 0 of the two-byte status reply is the halt flag.
            if ((buff[0] & 0x01) == 0x01) {
                // Recomputes the remaining budget before each transfer: with a timeout of 1000 and
                // 250 ms already spent, this passes 750. A timeout of 0 passes 0, which Android
                // treats as no limit.
                millis = timeout == 0 ? 0 : timeout - (int) (new Date().getTime() - connectStart.getTime());
                // CLEAR_FEATURE (bRequest 0x01) with feature selector 0, the endpoint halt
                // feature. Unlike the status read, a failure here aborts the connect.
                if (connection.controlTransfer(
                        UsbConstants.USB_DIR_OUT | UsbConstants.USB_TYPE_STANDARD | 0x02,
                        0x01,
                        0x00,
                        outputEndpoint.getEndpointNumber() | UsbConstants.USB_DIR_OUT,
                        null, 0, millis) < 0) {
                    logEvent("MXUsbDeviceConnection.connect", "Output endpoint settings could not be executed.");
                    throw new IOException("Output endpoint settings could not be executed.");
                }
            }
        }

        // Read the input endpoint status and clear its halt flag if it is set
        millis = timeout == 0 ? 0 : timeout - (int) (new Date().getTime() - connectStart.getTime());
        // Same check and clear for the IN endpoint, whose address carries the USB_DIR_IN bit in
        // wIndex.
        if (connection.controlTransfer(
                UsbConstants.USB_DIR_IN | UsbConstants.USB_TYPE_STANDARD | 0x02,
                0x00,
                0x00,
                inputEndpoint.getEndpointNumber() | UsbConstants.USB_DIR_IN,
                buff, 2, millis) >= 0) {
            if ((buff[0] & 0x01) == 0x01) {
                millis = timeout == 0 ? 0 : timeout - (int) (new Date().getTime() - connectStart.getTime());
                if (connection.controlTransfer(
                        UsbConstants.USB_DIR_OUT | UsbConstants.USB_TYPE_STANDARD | 0x02,
                        0x01,
                        0x00,
                        inputEndpoint.getEndpointNumber() | UsbConstants.USB_DIR_IN,
                        null, 0, millis) < 0) {
                    logEvent("MXUsbDeviceConnection.connect", "Input endpoint settings could not be executed.");
                    throw new IOException("Input endpoint settings could not be executed.");
                }
            }
        }

        // Set the control line state on the control interface (DTR on)
        millis = timeout == 0 ? 0 : timeout - (int) (new Date().getTime() - connectStart.getTime());
        // CDC SET_CONTROL_LINE_STATE class request (0x22) to an interface recipient (0x01). wValue
        // 0x01 sets DTR, and wIndex is the interface number taken from findEndpoints.
        if (connection.controlTransfer(
                UsbConstants.USB_DIR_OUT | UsbConstants.USB_TYPE_CLASS | 0x01,
                0x22,
                0x01,
                controlInterfaceIndex,
                null, 0, millis) < 0) {
            logEvent("MXUsbDeviceConnection.connect", "Interface settings could not be executed.");
            throw new IOException("Interface settings could not be executed.");
        }

        // Reports how many milliseconds the whole sequence took, for example 120.
        return (int) (new Date().getTime() - connectStart.getTime());
    }

    @Override
    protected void doDisconnect() {
        // Synchronizes on the lock from Connection, so teardown cannot interleave with other code
        // holding the same lock.
        synchronized (lock) {
            // The connection is null if doConnect failed before openDevice succeeded, and then
            // nothing is sent. The DTR-off transfer uses a fixed 5000 ms timeout and its result is
            // ignored, so teardown goes on even if the device is already gone.
            if (connection != null) {
                // Clear the control line state (DTR off)
                connection.controlTransfer(
                        UsbConstants.USB_DIR_OUT | UsbConstants.USB_TYPE_CLASS | 0x01,
                        0x22,
                        0x00,
                        controlInterfaceIndex,
                        null, 0, 5000);

                // The interface is released before the connection is closed, the reverse of the
                // order in which doConnect set them up.
                connection.releaseInterface(dataInterface);
                connection.close();
            }
        }
    }

    @Override
    protected int readBytes(final byte[] buffer, final int offset, final int length, final int timeout) {
        // Reads into a temporary array because the bulkTransfer overload used here always fills
        // from index 0. The received bytes are then copied to the caller's offset.
        final byte[] buff = new byte[length];
        final int received;
        received = connection.bulkTransfer(inputEndpoint, buff, length, timeout);

        // A negative result means the transfer failed. The loop then copies nothing, and the
        // negative value is returned to the caller unchanged.
        for (int i = 0; i < received; i++) {
            buffer[offset + i] = buff[i];
        }
        return received;
    }

    @Override
    protected void writeBytes(final byte[] buffer, final int offset, final int length) throws IOException {
        // Copies the requested slice because bulkTransfer is called without an offset and would
        // otherwise send from index 0 of the caller's array.
        final byte[] buff = Arrays.copyOfRange(buffer, offset, offset + length);
        int result;

        // Uses a fixed 5000 ms timeout regardless of any timeout given to doConnect. Only a
        // negative result raises an exception.
        result = connection.bulkTransfer(outputEndpoint, buff, length, 5000);
        if (result < 0) throw new IOException("USB transfer has failed");
    }
}
