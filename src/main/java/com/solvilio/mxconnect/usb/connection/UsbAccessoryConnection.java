/*
 * Implements Connection over an Android USB accessory. doConnect opens the accessory through
 * UsbManager, wraps its file descriptor in an input and an output stream, writes CRLF and then
 * waits one second. readBytes and writeBytes use those streams directly, called by Connection's
 * ReaderThread and writer executor. close queues a CloseTask that sends a session-close command,
 * and super.close then queues the Disconnector behind it, which closes the streams and the
 * descriptor. The streams stay null until the first doConnect.
 */
package com.solvilio.mxconnect.usb.connection;

import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.ParcelFileDescriptor;

import app.log.Log2;

import com.solvilio.mxconnect.usb.notify.Notifier;
import com.solvilio.mxconnect.usb.error.UsbWriteException;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;

public class UsbAccessoryConnection extends Connection {

    private UsbAccessory accessory;

    private ParcelFileDescriptor descriptor;

    private FileInputStream inputStream;

    private FileOutputStream outputStream;

    private UsbManager usbManager;

    public UsbAccessoryConnection(UsbManager manager, UsbAccessory accessory, Notifier notifier) {
        super(notifier);
        usbManager = manager;
        this.accessory = accessory;

        this.logEvent("MXUsbAccessoryConnection","Created");
    }

    @Override
    protected int doConnect(final int timeout) throws UsbWriteException, IOException {
        int connectDuration = 0;
        long connectStart = System.currentTimeMillis();

        descriptor = usbManager.openAccessory(accessory);
        // A null descriptor becomes an IOException, so connectWithTimeout runs doDisconnect, marks
        // the connection Disconnected and rethrows.
        if (descriptor == null) {
            logEvent("MXUsbAccessoryConnection.connect", "Failed to open accessory");
            throw new IOException("Failed to open Accessory");
        }

        descriptor.checkError();

        FileDescriptor fileDescriptor = descriptor.getFileDescriptor();
        if (!fileDescriptor.valid()) {
            logEvent("MXUsbAccessoryConnection.connect", "Failed to open accessory (fd invalid)");
            throw new IOException("Failed to open Accessory");
        }

        inputStream = new FileInputStream(fileDescriptor);
        outputStream = new FileOutputStream(fileDescriptor);

        // This first write tests the link; its failure becomes UsbWriteException, which
        // ConnectTask reports as NO_ACCESSORY_ERROR.
        try {
            outputStream.write("\r\n".getBytes(Charset.forName("US-ASCII")));
        } catch (IOException ioe) {
            throw new UsbWriteException();
        }

        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
        }
        long connectEnd = System.currentTimeMillis();
        // Includes the one-second sleep, so a connect that is not interrupted reports at least
        // about 1000 ms.
        connectDuration = (int) (connectEnd - connectStart);

        return connectDuration;
    }

    @Override
    protected void doDisconnect() throws IOException {
        // A failed flush is ignored so that the closes still run. A failing close is thrown to the
        // caller, and the closes after it are skipped.
        try {
            if (outputStream != null)
                outputStream.flush();
        } catch (IOException e) {
            // Do nothing.
        }
        if (outputStream != null) {
            outputStream.close();
        }
        if (inputStream != null) {
            inputStream.close();
        }
        if (descriptor != null) {
            descriptor.close();
        }
    }

    @Override
    protected int readBytes(byte[] buffer, int offset, int length, int timeout) {
        // Any IOException becomes -1, which ReaderThread treats as a closed stream: it stops
        // reading and closes the connection.
        int amountRead = -1;
        try {
            amountRead = inputStream.read(buffer, offset, length);
        } catch (IOException e) {
            amountRead = -1;
        }
        return amountRead;
    }

    @Override
    protected void writeBytes(byte[] data, int offset, int length) throws IOException {
        outputStream.write(data, offset, length);
    }

    @Override
    public void close() {
        // Returns early when not connected, so no CloseTask is queued.
        if (state != ConnectionState.Connected)
            return;

        // Queued before super.close queues the Disconnector, so the session-close write runs while
        // the streams are still open.
        if (!writerExecutor.isShutdown()) {
            writerExecutor.execute (new CloseTask());
        }

        super.close();
    }

    private class CloseTask implements Runnable {

        public void run() {
            // Synchronizes on the connection object, not on lock; writeBytesSync takes lock
            // inside.
            synchronized (UsbAccessoryConnection.this) {
                if (closing.get())
                    return; // Already in the process of disconnecting

                // Once set, queued WriteTasks are skipped and ReaderThread stops dispatching
                // reads. writeBytesSync does not check this flag, so the command below is still
                // sent.
                closing.set(true);

                // Tell the camera to close the session
                byte[] sessionCloseBytes = "||;1>SESSION.CLOSE\r\n".getBytes();
                boolean result = false;
                try {
                    result = writeBytesSync(sessionCloseBytes, 0, sessionCloseBytes.length);
                } catch (Exception e) {
                    closing.set(false);
                }
                if (result == false) {
                    // there is no recourse - log it
                    Log2.logObject("Failed to write session.close. disconnecting");
                }
            }
        }
    }
}
