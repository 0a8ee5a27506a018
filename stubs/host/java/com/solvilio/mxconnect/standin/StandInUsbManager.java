// Stand-in (host side, for the stand-in reader device): a Robolectric shadow of UsbManager.
package com.solvilio.mxconnect.standin;

import android.app.PendingIntent;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbManager;

import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Part of the stand-in reader (see StandInReader). Like Android, openDevice gives null without
 * permission and openAccessory throws SecurityException. openAccessory gives a descriptor of one
 * end of a local socket pair (Robolectric's own gives a plain file, which reads end-of-file at once);
 * the reader serves the other end.
 */
@Implements(UsbManager.class)
public class StandInUsbManager extends ShadowUsbManager {
    @Override
    @Implementation
    protected UsbDeviceConnection openDevice(UsbDevice device) {
        return hasPermission(device) ? super.openDevice(device) : null;
    }

    /** The system's permission dialog: StandInReader.answerPermission(granted) answers it. */
    @Implementation
    protected void requestPermission(UsbDevice device, PendingIntent pi) {
        StandInReader reader = StandInReader.current;
        // A request for any other device is dropped here and its PendingIntent is never sent,
        // unlike Android, which answers every request through it.
        if (reader != null && device.equals(reader.device())) reader.permissionAsked(pi);
    }

    @Implementation
    protected void requestPermission(UsbAccessory accessory, PendingIntent pi) {
        StandInReader reader = StandInReader.current;
        // As with devices, a request for any other accessory is dropped and its PendingIntent is
        // never sent.
        if (reader != null && accessory.equals(reader.accessory())) reader.permissionAsked(pi);
    }

    @Override
    @Implementation
    protected ParcelFileDescriptor openAccessory(UsbAccessory accessory) {
        StandInReader reader = StandInReader.current;
        if (!hasPermission(accessory)) throw new SecurityException("No permission for " + accessory);
        if (reader == null || !accessory.equals(reader.accessory()) || !reader.isAttached()) return null;
        try {
            Path dir = Files.createTempDirectory("standin");
            Path path = dir.resolve("s");
            ServerSocketChannel server = ServerSocketChannel.open(StandardProtocolFamily.UNIX);
            server.bind(UnixDomainSocketAddress.of(path));
            SocketChannel appEnd = SocketChannel.open(UnixDomainSocketAddress.of(path));
            SocketChannel readerEnd = server.accept();
            server.close();
            Files.delete(path);
            Files.delete(dir);
            reader.setAccessoryPeer(readerEnd, appEnd);
            return new LinkDescriptor(descriptorOf(appEnd));
        } catch (IOException | ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot open the stand-in accessory link", e);
        }
    }

    /**
     * Closes its descriptor as a file stream does; Robolectric's close of a descriptor-backed
     * ParcelFileDescriptor needs java.io opened to reflection, which the test JVM does not do.
     */
    private static final class LinkDescriptor extends ParcelFileDescriptor {
        LinkDescriptor(FileDescriptor fd) {
            super(fd);
        }

        @Override
        public void close() throws IOException {
            new java.io.FileOutputStream(getFileDescriptor()).close();
        }

        /**
         * A descriptor the app never closes therefore stays open here, unlike Android, whose
         * ParcelFileDescriptor closes it when finalized.
         */
        @Override
        @SuppressWarnings("deprecation")
        protected void finalize() {
            // the platform's finalizer would close through Robolectric again; close() is the app's
        }
    }

    /** The channel's FileDescriptor; the JDK does not export it, so it is read with Unsafe. */
    private static FileDescriptor descriptorOf(SocketChannel channel) throws ReflectiveOperationException {
        Field unsafeField = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
        unsafeField.setAccessible(true);
        Object unsafe = unsafeField.get(null);
        java.lang.reflect.Method offset = unsafe.getClass().getMethod("objectFieldOffset", Field.class);
        java.lang.reflect.Method get = unsafe.getClass().getMethod("getObject", Object.class, long.class);
        Class<?> type = channel.getClass();
        while (type != null) {
            for (Field f : type.getDeclaredFields()) {
                if (f.getType() == FileDescriptor.class && !java.lang.reflect.Modifier.isStatic(f.getModifiers())) {
                    return (FileDescriptor) get.invoke(unsafe, channel, offset.invoke(unsafe, f));
                }
            }
            type = type.getSuperclass();
        }
        throw new NoSuchFieldException("FileDescriptor of " + channel.getClass());
    }
}
