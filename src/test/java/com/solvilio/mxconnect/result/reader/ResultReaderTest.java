/*
 * Builds the reader connection by hand instead of through the service. It attaches StandInReader,
 * gets a DeviceSession from the factory, and connects a UsbConnection whose notifier posts to a
 * main-looper Handler that passes bytes read from USB to session.sendBytes. Each test then calls
 * session.sendBytes itself with frames the reader does not produce on its own. Status 2 carries
 * result XML, 4 an image and 5 SVG graphics. Finished results come out as READ_RESULT_RECEIVED
 * broadcasts, counted through HostLoop.broadcasts.
 */
package com.solvilio.mxconnect.result.reader;

import android.app.Application;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.solvilio.mxconnect.connection.DmccConnection;
import com.solvilio.mxconnect.connection.ReadType;
import com.solvilio.mxconnect.result.model.ResultItem;
import com.solvilio.mxconnect.result.model.ResultList;
import com.solvilio.mxconnect.result.model.ResultReader;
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
import java.util.EnumSet;
import java.util.List;

import static com.solvilio.mxconnect.HostLoop.broadcasts;
import static com.solvilio.mxconnect.HostLoop.idleUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * How results, images and graphics are joined: frames are fed to the session's connection as the
 * reader would send them, in the orders and forms the stand-in does not produce.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {StandInUsbManager.class, StandInUsbDeviceConnection.class})
public class ResultReaderTest {
    private static final String ACTION = "com.solvilio.mxconnect.action.READ_RESULT_RECEIVED";
    private final Application app = RuntimeEnvironment.getApplication();
    private StandInReader reader;
    private ConnectionManager manager;
    private DeviceSession session;

    // The order is required: the manager must hold a connection before DmccConnection wraps it,
    // and connect() is only issued after init(); init's callbacks are all no-ops here.
    @Before
    public void connect() {
        reader = StandInReader.attachDevice(app);
        session = DeviceSessionFactory.provideDeviceSession(new ServiceModule());
        // Only READ events are passed on to the session; every other message is consumed and
        // dropped.
        Handler usbEvents = new Handler(Looper.getMainLooper(), msg -> {
            if (msg.what == NotifyEvent.READ.getCode()) session.sendBytes((byte[]) msg.obj);
            return true;
        });
        manager = new ConnectionManager();
        manager.connect(new UsbConnection(app.getSystemService(UsbManager.class), reader.device(), new HandlerNotifier(usbEvents)));
        // idleUntil runs the main looper until the condition holds.
        idleUntil(() -> manager.getConnection() != null);
        session.init(app, new DmccConnection(app, manager), null, c -> { }, (c, e) -> { }, c -> { });
        session.connect();
        idleUntil(session::isConnected);
    }

    // Tears down in the reverse order of setup: session device, USB connection, then the attached
    // reader.
    @After
    public void disconnect() {
        session.getDevice().disconnect(true);
        manager.disconnect();
        reader.detach();
    }

    // Parts are kept per id rather than in arrival order. Read 1 gets its SVG and image first.
    // Then read 2's image, its XML with image_id 2, and SVG 2 complete read 2, which alone is
    // broadcast. Read 1 goes out only when its XML arrives, still joined with image1 and its SVG.
    @Test
    public void partsJoinInAnyOrderAndOnlyWhenComplete() {
        byte[] image1 = {1, 1, 1}, image2 = {2, 2, 2};
        feed(5, svg(1, 1));
        feed(4, image1);
        // Read 2 arrives whole, its image first, while read 1 still lacks its XML.
        feed(4, image2);
        feed(2, xml(2, " image_id=\"2\"", "TWO"));
        feed(5, svg(2, 2));
        idleUntil(() -> results().size() == 1);
        assertResult(results().get(0), "TWO", image2, svg(2, 2));

        feed(2, xml(1, " image_id=\"1\"", "ONE"));
        idleUntil(() -> results().size() == 2);
        assertResult(results().get(1), "ONE", image1, svg(1, 1));
    }

    @Test
    public void resultWithoutImageIdJoinsThroughGraphicsButCarriesNoImage() {
        // The XML has no image_id attribute. The broadcast comes only once the SVG whose group id
        // is 5 arrives, yet neither the image nor the graphics is attached.
        feed(2, xml(5, "", "FIVE"));
        feed(4, new byte[] {5});
        feed(5, svg(9, 5));
        idleUntil(() -> results().size() == 1);
        Intent result = results().get(0);
        assertEquals("FIVE", result.getStringExtra("read_string"));
        assertFalse(result.hasExtra("image"));
        assertFalse(result.hasExtra("imagegraphics"));
    }

    @Test
    public void readStringOnlyResultGivesTheString() {
        List<Bundle> bundles = new ArrayList<>();
        // A separate ResultReader for READ_STRING only; Runnable::run as executor makes the
        // listener run on the thread that hands it the results.
        ResultReader strings = new ResultReader(session.getDevice(), EnumSet.of(ReadType.READ_STRING), Runnable::run);
        strings.setListener(new ResultReader.ResultListener() {
            @Override
            public void onResultsReady(ResultList resultList) {
                bundles.addAll(new ResultParser().parseResults(resultList));
            }

            @Override
            public void onItemReady(ResultItem resultItem) {
            }
        });
        // A read-string frame carries the text straight after "||:1>" and ends with CRLF, unlike
        // feed's frames, which carry a length line.
        session.sendBytes("||:1>HELLO-123\r\n".getBytes(StandardCharsets.US_ASCII));
        idleUntil(() -> bundles.size() == 1);
        assertEquals("HELLO-123", bundles.get(0).getString("read_string"));
        // With only READ_STRING requested, the bundle has no XML.
        assertFalse(bundles.get(0).containsKey("xml"));
        // Stopped here, before disconnect() tears the session down.
        strings.stop();
    }

    // Every fed XML says GOOD READ and CODE128, so those checks are fixed; the image and graphics
    // must be the exact bytes and markup fed for that read.
    private static void assertResult(Intent result, String text, byte[] image, String svg) {
        assertEquals(text, result.getStringExtra("read_string"));
        assertEquals("CODE128", result.getStringExtra("symbology"));
        assertTrue(result.getBooleanExtra("goodread", false));
        assertArrayEquals(image, result.getByteArrayExtra("image"));
        assertEquals(svg, result.getStringExtra("imagegraphics"));
    }

    private static String xml(int id, String imageId, String text) {
        // imageId is either empty or a ready attribute such as ` image_id="2"`. The text is
        // base64-encoded into full_string, so the result's read_string must be decoded to match.
        return "<result id=\"" + id + "\" version=\"2\"" + imageId + "><general><status>GOOD READ</status>"
                + "<full_string encoding=\"base64\">"
                + java.util.Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.US_ASCII))
                + "</full_string><symbology>CODE128</symbology></general></result>";
    }

    private static String svg(int imageId, int resultId) {
        // The svg id names the image, and the inner group id names the result it belongs to;
        // svg(9, 5) is image 9 for result 5.
        return "<svg id=\"" + imageId + "\"><g id=\"" + resultId + "\"><polygon points=\"0,0 8,0 8,8\"/></g></svg>";
    }

    private void feed(int status, String body) {
        feed(status, body.getBytes(StandardCharsets.US_ASCII));
    }

    /** An unsolicited frame with a body, as on the wire. */
    private void feed(int status, byte[] body) {
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        // The length line gives the body size in decimal ASCII: a 3-byte image under status 4 is
        // sent as "||:4>3\r\n" followed by the 3 bytes, with nothing after the body.
        frame.writeBytes(("||:" + status + ">" + body.length + "\r\n").getBytes(StandardCharsets.US_ASCII));
        frame.writeBytes(body);
        // The header and body go in as one call, so the frame arrives whole.
        session.sendBytes(frame.toByteArray());
    }

    private List<Intent> results() {
        // Every READ_RESULT_RECEIVED broadcast sent so far, in order, so indexes 0 and 1 are the
        // first and second results.
        return broadcasts(app, ACTION);
    }
}
