/*
 * Runs MXConnectService under Robolectric against a StandInReader attached through the shadowed
 * USB manager, and checks what the service does that can be seen from outside: broadcasts,
 * commands written to the reader and notifications. The first test follows the whole path:
 * permission request, grant, the attach and connect broadcasts, the handshake commands, then
 * detach and the matching disconnect broadcasts. The second test makes one handshake command
 * always fail, then checks how many attempts are made and which notification is left. Every check
 * polls through HostLoop.waitFor, because the service reaches each state asynchronously.
 */
package com.solvilio.mxconnect.service;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import com.solvilio.mxconnect.R;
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

import java.util.Arrays;
import java.util.Collections;

import static com.solvilio.mxconnect.HostLoop.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A reader attached as a USB CDC device without permission yet, the service started. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {StandInUsbManager.class, StandInUsbDeviceConnection.class})
public class UsbDeviceJobTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void attachedReaderGetsPermissionConnectsWithHandshakeAndDetaches() throws Exception {
        // The false argument attaches the reader without USB permission, so the service has to ask
        // for it before it can open the device.
        StandInReader reader = StandInReader.attachDevice(app, StandInReader.PRODUCT_COM, false);
        ServiceController<MXConnectService> service =
                Robolectric.buildService(MXConnectService.class, MXConnectService.createIntent(app)).create().startCommand(0, 1);

        // The grant is answered only once the request has been seen, as a user would answer the
        // dialog it opens.
        waitFor(reader::permissionRequested);
        reader.answerPermission(true);
        // Checking order, not just presence, proves the connect status came from this attach and
        // not from an earlier one.
        waitFor(() -> broadcastAfter("com.solvilio.mxconnect.action.MX_ATTACHED", "com.solvilio.mxconnect.status.DMS_CONNECTED"));
        // containsAll ignores both the order and any other commands, so only the presence of these
        // three handshake commands is checked.
        assertTrue(reader.sentCommands().containsAll(Arrays.asList(
                "SET COM.DMCC-RESPONSE 1", "SET COM.DMCC-HEADER 1", "COM.BUFFER-START-SEND")));
        assertEquals("26", reader.get("DATA.RESULT-TYPE")); // READ_XML + IMAGE + IMAGE_GRAPHICS

        reader.detach();
        // Each disconnect broadcast must follow its own connect counterpart, so broadcasts from
        // the earlier attach cannot satisfy these waits.
        waitFor(() -> broadcastAfter("com.solvilio.mxconnect.action.MX_ATTACHED", "com.solvilio.mxconnect.action.MX_DETACHED"));
        waitFor(() -> broadcastAfter("com.solvilio.mxconnect.status.DMS_CONNECTED", "com.solvilio.mxconnect.status.DMS_DISCONNECTED"));
        service.destroy(); // the USB connection manager is process-wide
    }

    @Test
    public void aFailingHandshakeIsTriedFiveTimesThenOffersReconnect() throws Exception {
        // Every SET COM.DMCC-HEADER is answered with error 104, so the handshake can never finish
        // and the service keeps retrying until it gives up.
        StandInReader reader = StandInReader.attachDevice(app).answerWithError("SET COM.DMCC-HEADER", 104);
        ServiceController<MXConnectService> service =
                Robolectric.buildService(MXConnectService.class, MXConnectService.createIntent(app)).create().startCommand(0, 1);

        NotificationManager manager = app.getSystemService(NotificationManager.class);
        // The service stopping itself marks the point where it has given up retrying.
        waitFor(() -> shadowOf(service.get()).isStoppedBySelf());
        Thread.sleep(500); // the last link's disconnect comes through after the error is shown
        // Runs the main-thread work queued during the sleep, so the notification state is final
        // before it is inspected.
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one notification is expected: the error with its reconnect action, and nothing
        // left over from the attempts.
        assertEquals(1, shadowOf(manager).size());
        Notification error = shadowOf(manager).getAllNotifications().get(0);
        assertEquals(app.getString(R.string.notification_dms_error), shadowOf(error).getContentText());
        assertEquals(app.getString(R.string.reconnect), error.actions[0].title);
        // The header command is the one that fails, so counting it counts attempts; five sends
        // means five tries.
        assertEquals(5, Collections.frequency(reader.sentCommands(), "SET COM.DMCC-HEADER 1"));
        service.destroy();
    }

    /** Whether action was broadcast after first (a service left running by another test may broadcast too). */
    private boolean broadcastAfter(String first, String action) {
        // seen becomes true at the first broadcast of first and stays true, so only later
        // broadcasts of action can match.
        boolean seen = false;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            // The match is tested before seen is updated, so a broadcast before first never
            // counts: [DETACHED, ATTACHED] gives false, while [ATTACHED, DETACHED] gives true.
            if (seen && action.equals(intent.getAction())) return true;
            seen |= first.equals(intent.getAction());
        }
        return false;
    }
}
