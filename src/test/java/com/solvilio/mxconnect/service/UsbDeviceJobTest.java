package com.solvilio.mxconnect.service;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.solvilio.mxconnect.standin.StandInReader;
import com.solvilio.mxconnect.standin.StandInUsbDeviceConnection;
import com.solvilio.mxconnect.standin.StandInUsbManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 6: a reader attached as a USB CDC device, the service started. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {StandInUsbManager.class, StandInUsbDeviceConnection.class})
public class UsbDeviceJobTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void attachedReaderConnectsWithHandshakeAndDetaches() {
        StandInReader reader = StandInReader.attachDevice(app);
        Robolectric.buildService(MXConnectService.class, MXConnectService.createIntent(app)).create().startCommand(0, 1);

        waitFor(() -> broadcast("com.solvilio.mxconnect.status.DMS_CONNECTED"));
        assertTrue(broadcast("com.solvilio.mxconnect.action.MX_ATTACHED"));
        assertTrue(reader.sentCommands().containsAll(java.util.Arrays.asList(
                "SET COM.DMCC-RESPONSE 1", "SET COM.DMCC-HEADER 1", "COM.BUFFER-START-SEND")));
        assertEquals("26", reader.get("DATA.RESULT-TYPE")); // READ_XML + IMAGE + IMAGE_GRAPHICS

        reader.detach();
        waitFor(() -> broadcast("com.solvilio.mxconnect.action.MX_DETACHED"));
    }

    private boolean broadcast(String action) {
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) return true;
        }
        return false;
    }

    /** The app connects on its own threads: runs the main looper until the condition holds (10 s at most). */
    private static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
