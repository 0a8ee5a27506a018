package com.solvilio.mxconnect.transfer;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.solvilio.mxconnect.service.MXConnectService;
import com.solvilio.mxconnect.standin.StandInReader;
import com.solvilio.mxconnect.standin.StandInUsbDeviceConnection;
import com.solvilio.mxconnect.standin.StandInUsbManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {StandInUsbManager.class, StandInUsbDeviceConnection.class})
public class TransferJobsTest {

    private Application app;
    private StandInReader reader;
    private ServiceController<MXConnectService> service;

    @Before
    public void connect() {
        app = RuntimeEnvironment.getApplication();
        reader = StandInReader.attachDevice(app);
        service = Robolectric.buildService(MXConnectService.class, MXConnectService.createIntent(app)).create().startCommand(0, 1);
        await("com.solvilio.mxconnect.status.DMS_CONNECTED");
    }

    @After
    public void stop() {
        reader.detach();
        service.destroy();
    }

    private Intent await(String action) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            List<Intent> sent = shadowOf(app).getBroadcastIntents();
            for (Intent i : sent) if (action.equals(i.getAction())) return i;
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
        for (Intent i : shadowOf(app).getBroadcastIntents()) System.out.println("SENT " + i + " " + i.getExtras());
        System.out.println("CMDS " + reader.sentCommands());
        throw new AssertionError("no " + action);
    }

    private void start(String action, Uri uri) {
        service.withIntent(MXConnectService.createServiceIntent(app, action, uri, null, null)).startCommand(0, 2);
    }

    @Test
    public void firmwareFromFile() throws Exception {
        byte[] bytes = new byte[5000];
        for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) (i * 7);
        File file = new File(app.getCacheDir(), "fw.bin");
        Files.write(file.toPath(), bytes);
        start("com.solvilio.mxconnect.action.FIRMWARE_UPGRADE", Uri.fromFile(file));
        await("com.solvilio.mxconnect.status.FIRMWARE_UPGRADE_SUCCEED");
        for (Intent i : shadowOf(app).getBroadcastIntents()) System.out.println("SENT " + i + " " + i.getExtras());
        System.out.println("CMDS " + reader.sentCommands());
        assertArrayEquals(bytes, reader.lastPayload("FIRMWARE.LOAD"));
    }
}
