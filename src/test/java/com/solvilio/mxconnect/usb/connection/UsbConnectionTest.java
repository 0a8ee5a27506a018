/*
 * Exercises the USB link beneath the DMCC connection against a StandInReader attached before each
 * test. ConnectionManager.connect finishes asynchronously, after which getConnection() returns the
 * link. Each link posts its state changes through a HandlerNotifier on the main looper into the
 * events list, which the tests then inspect. After each test the manager disconnects before the
 * reader is unplugged.
 */
package com.solvilio.mxconnect.usb.connection;

import android.content.Context;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Looper;

import com.solvilio.mxconnect.standin.StandInReader;
import com.solvilio.mxconnect.standin.StandInUsbDeviceConnection;
import com.solvilio.mxconnect.standin.StandInUsbManager;
import com.solvilio.mxconnect.usb.notify.HandlerNotifier;
import com.solvilio.mxconnect.usb.notify.NotifyEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import static com.solvilio.mxconnect.HostLoop.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The USB link under the reader's DMCC connection: ConnectionManager and UsbConnection to the stand-in reader. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {StandInUsbManager.class, StandInUsbDeviceConnection.class})
public class UsbConnectionTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final ConnectionManager manager = new ConnectionManager();
    // link()'s handler fills this list on the main looper, one NotifyEvent per message code.
    private final List<NotifyEvent> events = new ArrayList<>();
    private StandInReader reader;

    @Before
    public void attach() {
        reader = StandInReader.attachDevice(context);
    }

    @After
    public void detach() {
        manager.disconnect();
        reader.detach();
    }

    @Test
    public void bytesWrittenFromAnOffsetReachTheReader() {
        manager.connect(link());
        // connect returns before the link is up, so idleUntil runs the main looper until the
        // manager exposes the connection.
        idleUntil(() -> manager.getConnection() != null);

        // The two leading dots are skipped by the offset. If the offset were ignored, the written
        // range would end two bytes early, the CRLF would be lost, and the reader would count no
        // beep.
        byte[] line = "..||0:5;1>BEEP\r\n".getBytes(StandardCharsets.US_ASCII);
        assertTrue(manager.getConnection().writeBytesSync(line, 2, line.length - 2));
        assertEquals(1, reader.beeps());
    }

    @Test
    public void aLinkClosesAgainAfterAReconnect() throws Exception {
        // Here connect and close run directly on the test thread, twice, with "admin" and an empty
        // string; the link must end in Disconnected after the second close as well.
        UsbConnection link = link();
        link.connect("admin", "");
        link.close();
        link.connect("admin", "");
        link.close();
        assertEquals(ConnectionState.Disconnected, link.getState());
    }

    @Test
    public void aDisconnectDuringTheConnectLeavesNoLink() {
        UsbConnection link = link();
        // While the test holds the lock, manager.disconnect() runs before the connect task can
        // proceed, so the disconnect overtakes the connect.
        synchronized (link.lock) { // the connect task waits for the link's lock
            manager.connect(link);
            manager.disconnect();
        }
        // After the lock is released the connect task may run; the test waits until the link
        // settles in Disconnected.
        idleUntil(() -> link.getState() == ConnectionState.Disconnected);

        assertNull(manager.getConnection());
        assertEquals(ConnectionState.Disconnected, manager.getState());
        // No CONNECTED event may ever be posted: a connect overtaken by a disconnect must not
        // complete.
        assertFalse(events.contains(NotifyEvent.CONNECTED));
    }

    private UsbConnection link() {
        // msg.what carries the event code that NotifyEvent.fromCode maps back. The callback
        // returns the result of add, true, so the message counts as handled.
        Handler handler = new Handler(Looper.getMainLooper(), msg -> events.add(NotifyEvent.fromCode(msg.what)));
        return new UsbConnection(context.getSystemService(UsbManager.class), reader.device(), new HandlerNotifier(handler));
    }
}
