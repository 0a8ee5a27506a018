package com.solvilio.mxconnect.connection;

import android.content.Context;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Looper;

import com.solvilio.mxconnect.response.error.BadRequestException;
import com.solvilio.mxconnect.response.error.ConflictException;
import com.solvilio.mxconnect.response.error.ForbiddenException;
import com.solvilio.mxconnect.response.error.ServerErrorException;
import com.solvilio.mxconnect.response.error.ServiceUnavailableException;
import com.solvilio.mxconnect.response.error.UnauthorizedException;
import com.solvilio.mxconnect.service.core.DeviceSession;
import com.solvilio.mxconnect.service.core.DeviceSessionFactory;
import com.solvilio.mxconnect.service.core.ServiceModule;
import com.solvilio.mxconnect.standin.StandInReader;
import com.solvilio.mxconnect.standin.StandInUsbDeviceConnection;
import com.solvilio.mxconnect.standin.StandInUsbManager;
import com.solvilio.mxconnect.usb.notify.HandlerNotifier;
import com.solvilio.mxconnect.usb.notify.NotifyEvent;
import com.solvilio.mxconnect.usb.connection.ConnectionManager;
import com.solvilio.mxconnect.usb.connection.UsbConnection;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeoutException;

import static com.solvilio.mxconnect.HostLoop.idleUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * DeviceSession over DmccConnection over UsbConnection to the stand-in reader; the parser's rules
 * are fed to DmccConnection.onDataReceived directly, for commands the reader is told not to answer.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {StandInUsbManager.class, StandInUsbDeviceConnection.class})
public class DmccConnectionTest {

    private StandInReader reader;
    private ConnectionManager manager;
    private DmccConnection connection;
    private DeviceSession session;
    private final List<Byte> outside = new ArrayList<>();

    @Before
    public void connect() {
        Context context = RuntimeEnvironment.getApplication();
        reader = StandInReader.attachDevice(context);
        session = DeviceSessionFactory.provideDeviceSession(new ServiceModule());
        Handler usbEvents = new Handler(Looper.getMainLooper(), msg -> {
            if (msg.what == NotifyEvent.READ.getCode()) session.sendBytes((byte[]) msg.obj);
            return true;
        });
        manager = new ConnectionManager();
        manager.connect(new UsbConnection(context.getSystemService(UsbManager.class), reader.device(), new HandlerNotifier(usbEvents)));
        idleUntil(() -> manager.getConnection() != null);

        connection = new DmccConnection(context, manager);
        List<Exception> failures = new ArrayList<>();
        session.init(context, connection, null, c -> { }, (c, e) -> failures.add(e), c -> { });
        connection.addByteListener((c, b) -> outside.add(b));
        session.connect();
        idleUntil(() -> session.isConnected() || !failures.isEmpty());
        assertEquals(new ArrayList<Exception>(), failures);
    }

    @After
    public void disconnect() {
        connection.disconnect(true);
        manager.disconnect();
        reader.detach();
    }

    @Test
    public void commandRoundTrip() {
        CommandResult name = query("GET DEVICE.NAME");
        assertNull(name.getError());
        assertEquals(StatusCode.NO_ERROR, name.getStatus());
        assertEquals("MX1502-StandIn", name.getResponse());

        CommandResult unknown = query("GET NO.SUCH-SETTING");
        assertTrue(unknown.getError() instanceof UnauthorizedException);
        assertEquals(-1, unknown.getStatus().getCode());
        assertTrue(reader.sentCommands().contains("SET DATA.RESULT-TYPE 26"));
    }

    @Test
    public void errorStatusesMapToExceptions() {
        int[] statuses = {100, 101, 102, 103, 104, 150};
        Class<?>[] expected = {UnauthorizedException.class, ForbiddenException.class, BadRequestException.class,
                ConflictException.class, ServerErrorException.class, ServiceUnavailableException.class};
        for (int i = 0; i < statuses.length; i++) {
            reader.answerWithError("BEEP", statuses[i]);
            assertEquals(expected[i], query("BEEP").getError().getClass());
        }
    }

    @Test
    public void framesInOneBufferAndSplitAcrossBuffers() {
        reader.answerWithError("GET", -1);
        List<CommandResult> results = new ArrayList<>();
        int first = send("GET DEVICE.TYPE", false, results);
        int second = send("GET DEVICE.NAME", false, results);
        int third = send("GET BATTERY.CHARGE", false, results);

        feed("||" + first + ":0>MX-1502\r\n||" + second + ":0>Front door\r\n||" + third + ":0>4");
        feed("2\r");
        feed("\n");

        idleUntil(() -> results.size() == 3);
        assertEquals("MX-1502", results.get(0).getResponse());
        assertEquals("Front door", results.get(1).getResponse());
        assertEquals("42", results.get(2).getResponse());
        assertTrue(outside.isEmpty());
    }

    @Test
    public void bodiedFrames() {
        List<String> xmlResults = new ArrayList<>();
        connection.addImageListener((c, length, xml) -> xmlResults.add(length + " " + xml));
        reader.answerWithError("GET", -1);
        List<CommandResult> results = new ArrayList<>();
        int id = send("GET IMAGE", true, results);

        // An unsolicited XML result whose body is split across buffers, then a reply with a
        // binary body in the same buffer as the end of the first body.
        String xml = "<result>||:0>\r\n</result>";
        feed("||:2>" + xml.length() + "\r\n" + xml.substring(0, 9));
        feed(xml.substring(9) + "||" + id + ":0>4\r\n\r\n\u00ff\u0000");

        idleUntil(() -> xmlResults.size() == 1 && results.size() == 1);
        assertEquals(xml.length() + " " + xml, xmlResults.get(0));
        assertEquals("4", results.get(0).getResponse());
        assertArrayEquals(new byte[] {'\r', '\n', (byte) 0xff, 0}, results.get(0).getData());
        assertTrue(outside.isEmpty());
    }

    @Test
    public void replyAfterTimeoutIsIgnored() {
        reader.answerWithError("GET", -1);
        List<CommandResult> results = new ArrayList<>();
        int late = send("GET DEVICE.TYPE", false, results, 100);
        idleUntil(() -> results.size() == 1);
        assertTrue(results.get(0).getError() instanceof TimeoutException);

        int next = send("GET DEVICE.NAME", false, results);
        feed("||" + late + ":0>MX-1502\r\n||" + next + ":0>ok\r\n");
        idleUntil(() -> results.size() == 2);
        idle();
        assertEquals(2, results.size());
        assertEquals("ok", results.get(1).getResponse());
        assertTrue(outside.isEmpty());
    }

    @Test
    public void bytesOutsideFramesGoToByteListeners() {
        reader.answerWithError("GET", -1);
        List<CommandResult> results = new ArrayList<>();
        int id = send("GET DEVICE.TYPE", false, results);

        feed("ab||" + id + ":0>MX-1502\r\ncd");

        idleUntil(() -> results.size() == 1 && outside.size() == 4);
        assertEquals("MX-1502", results.get(0).getResponse());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (byte b : outside) bytes.write(b);
        assertEquals("abcd", bytes.toString());
    }

    private CommandResult query(String command) {
        List<CommandResult> results = new ArrayList<>();
        session.sendQuery(command, (c, result) -> results.add(result));
        idleUntil(() -> !results.isEmpty());
        return results.get(0);
    }

    /** Sends a command and returns its id once it is pending. */
    private int send(String command, boolean expectsData, List<CommandResult> results) {
        return send(command, expectsData, results, 5000);
    }

    private int send(String command, boolean expectsData, List<CommandResult> results, int timeoutMs) {
        List<Integer> before = new ArrayList<>(connection.getPendingCommands().keySet());
        connection.sendCommandWithData(command, null, timeoutMs, expectsData, (c, result) -> results.add(result));
        int[] id = {-1};
        idleUntil(() -> {
            for (Integer key : new ArrayList<>(connection.getPendingCommands().keySet())) {
                if (!before.contains(key)) id[0] = key;
            }
            return id[0] != -1;
        });
        return id[0];
    }

    private void feed(String data) {
        connection.onDataReceived(data.getBytes(StandardCharsets.ISO_8859_1));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
