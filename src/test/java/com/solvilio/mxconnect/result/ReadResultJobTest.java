/*
 * Attaches StandInReader as a USB device and starts MXConnectService, then waits for the
 * DMS_CONNECTED broadcast before the reader sends a read result. The order matters: a result sent
 * before the connection is up would have no session to reach. The READ_RESULT_RECEIVED broadcast
 * is then checked for the text, symbology, good-read flag, XML, JPEG image and SVG graphics.
 */
package com.solvilio.mxconnect.result;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.solvilio.mxconnect.service.MXConnectService;
import com.solvilio.mxconnect.standin.StandInReader;
import com.solvilio.mxconnect.standin.StandInUsbDeviceConnection;
import com.solvilio.mxconnect.standin.StandInUsbManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.List;

import static com.solvilio.mxconnect.HostLoop.broadcasts;
import static com.solvilio.mxconnect.HostLoop.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The reader's read result, with its image and graphics, reaches other apps as a broadcast. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {StandInUsbManager.class, StandInUsbDeviceConnection.class})
public class ReadResultJobTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void readResultIsBroadcastWithImageAndGraphics() {
        StandInReader reader = StandInReader.attachDevice(app);
        ServiceController<MXConnectService> service = Robolectric
                .buildService(MXConnectService.class, MXConnectService.createIntent(app)).create().startCommand(0, 1);
        waitFor(() -> !broadcasts(app, "com.solvilio.mxconnect.status.DMS_CONNECTED").isEmpty());

        reader.sendReadResult("HELLO-123", "CODE128", true);
        // The reader is asked to include an image, so the broadcast below must carry one.
        waitFor(() -> !broadcasts(app, "com.solvilio.mxconnect.action.READ_RESULT_RECEIVED").isEmpty());
        // Idling 200 ms more gives a duplicate broadcast time to appear, so the count of exactly
        // one below means something.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));

        List<Intent> results = broadcasts(app, "com.solvilio.mxconnect.action.READ_RESULT_RECEIVED");
        assertEquals(1, results.size());
        Intent result = results.get(0);
        assertEquals("HELLO-123", result.getStringExtra("read_string"));
        assertEquals("CODE128", result.getStringExtra("symbology"));
        assertTrue(result.getBooleanExtra("goodread", false));
        assertTrue(result.getStringExtra("xml").contains("<symbology>CODE128</symbology>"));
        byte[] image = result.getByteArrayExtra("image");
        // & 0xff turns the signed bytes into 0..255 so they compare against 0xFF and 0xD8, the
        // JPEG start marker.
        assertTrue(image.length > 2 && (image[0] & 0xff) == 0xFF && (image[1] & 0xff) == 0xD8); // a JPEG
        // The graphics extra is SVG markup whose root id is "1".
        assertTrue(result.getStringExtra("imagegraphics").startsWith("<svg id=\"1\""));
        service.destroy(); // the USB connection manager is process-wide
    }
}
