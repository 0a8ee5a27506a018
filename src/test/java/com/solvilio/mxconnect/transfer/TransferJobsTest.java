/*
 * Drives MXConnectService through whole firmware-upgrade and config-upload jobs against a
 * StandInReader attached before each test. The job's data URI comes from a cache file, a local
 * HTTP server or a registered content URI. connect() attaches the reader, starts the service and
 * waits for DMS_CONNECTED. Each test then delivers its job through start() and polls with await()
 * until the expected status broadcast appears. Broadcast order is checked by index in
 * Robolectric's broadcast list, and what reached the reader is checked by its recorded command
 * lines and payloads.
 */
package com.solvilio.mxconnect.transfer;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;

import com.solvilio.mxconnect.service.MXConnectService;
import com.solvilio.mxconnect.standin.StandInReader;
import com.solvilio.mxconnect.standin.StandInUsbDeviceConnection;
import com.solvilio.mxconnect.standin.StandInUsbManager;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.Random;

import static com.solvilio.mxconnect.HostLoop.broadcasts;
import static com.solvilio.mxconnect.HostLoop.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The service gets action.FIRMWARE_UPGRADE / action.CONFIG_UPLOAD with a data URI
 * (as MXConnectActivity forwards it), reads or downloads the file and sends it to the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {StandInUsbManager.class, StandInUsbDeviceConnection.class})
public class TransferJobsTest {
    // Every action and status name the tests send or wait for begins with this prefix; start() and
    // await() append the rest, e.g. APP + "status.DMS_CONNECTED".
    private static final String APP = "com.solvilio.mxconnect.";

    private Application app;
    private StandInReader reader;
    private ServiceController<MXConnectService> service;
    // Only serve() sets this, so stop() checks for null. Each serve() call replaces it, and stop()
    // stops only the last server created.
    private HttpServer server;

    @Before
    public void connect() {
        app = RuntimeEnvironment.getApplication();
        reader = StandInReader.attachDevice(app);
        // Start id 1 opens the service; start() later hands jobs to this same instance with start
        // id 2.
        service = Robolectric.buildService(MXConnectService.class, MXConnectService.createIntent(app))
                .create().startCommand(0, 1);
        // Every job is then delivered to a service that has already broadcast that the reader is
        // connected.
        await(APP + "status.DMS_CONNECTED");
    }

    @After
    public void stop() {
        if (server != null) server.stop(0);
        reader.detach();
        service.destroy();
    }

    @Test
    public void firmwareUpgradeFromFileUri() throws Exception {
        // The payload is 5000 bytes, so the size field of the LOAD command must read 5000.
        byte[] firmware = randomBytes(5000);
        start("action.FIRMWARE_UPGRADE", Uri.fromFile(write("fw.bin", firmware)));

        await(APP + "status.FIRMWARE_UPGRADE_SUCCEED");
        // sent() gives positions in the broadcast list, so STARTED must have been sent before
        // SUCCEED.
        assertTrue(sent(APP + "status.FIRMWARE_UPGRADE_STARTED") < sent(APP + "status.FIRMWARE_UPGRADE_SUCCEED"));
        // The firmware command must carry the byte count, a quoted timestamp of the form
        // yyyy.MM.dd HH:mm:ss and two quoted "mxc" fields; any date and time match.
        assertTrue(reader.sentCommands().stream().anyMatch(c -> c.matches(
                "FIRMWARE\\.LOAD 5000 \"\\d{4}\\.\\d\\d\\.\\d\\d \\d\\d:\\d\\d:\\d\\d\" \"mxc\" \"mxc\"")));
        // lastPayload holds the bytes the reader collected after the LOAD line, so equality shows
        // the whole file arrived unchanged.
        assertArrayEquals(firmware, reader.lastPayload("FIRMWARE.LOAD"));
    }

    @Test
    public void configUploadFromHttpUri() throws Exception {
        byte[] config = randomBytes(7000);
        // serve() answers with status 200 and these 7000 bytes at an http URI on a local port.
        start("action.CONFIG_UPLOAD", serve(200, config));

        await(APP + "status.CONFIG_UPLOAD_SUCCEED");
        assertTrue(sent(APP + "status.CONFIG_UPLOAD_STARTED") < sent(APP + "status.CONFIG_UPLOAD_SUCCEED"));
        // Unlike FIRMWARE.LOAD, the config command carries only the size.
        assertTrue(reader.sentCommands().contains("CONFIG.LOAD 7000"));
        assertArrayEquals(config, reader.lastPayload("CONFIG.LOAD"));
        // At least one progress broadcast must report 100; -1 is the value read when the extra is
        // absent, so it never matches.
        assertTrue(broadcasts(app, APP + "status.DOWNLOAD_PROGRESS").stream().anyMatch(i -> i.getIntExtra("status", -1) == 100));
    }

    @Test
    public void contentUriIsCopiedBeforeUpload() {
        byte[] config = randomBytes(3000);
        Uri uri = Uri.parse("content://com.example.files/config/reader.cfg");
        // The shadow content resolver serves this URI from the registered stream; no file stands
        // behind it, so success shows the bytes were taken from the stream.
        shadowOf(app.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(config));
        start("action.CONFIG_UPLOAD", uri);

        await(APP + "status.CONFIG_UPLOAD_SUCCEED");
        assertArrayEquals(config, reader.lastPayload("CONFIG.LOAD"));
    }

    @Test
    public void missingFileGivesDownloadError() {
        // This file is never written, so the file: URI points to nothing.
        File missing = new File(app.getCacheDir(), "missing.bin");
        start("action.FIRMWARE_UPGRADE", Uri.fromFile(missing));

        await(APP + "response.DOWNLOAD_ERROR");
        // -1 means no STARTED broadcast at all: a job whose file cannot be read never begins.
        assertEquals(-1, sent(APP + "status.FIRMWARE_UPGRADE_STARTED"));
        assertFalse(reader.sentCommands().stream().anyMatch(c -> c.startsWith("FIRMWARE.LOAD")));
        // The user must also see a notification whose text names the path that could not be read.
        List<Notification> shown = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
        assertTrue(shown.stream().anyMatch(n -> String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT))
                .equals("The firmware file " + missing.getPath() + " could not be read")));
    }

    @Test
    public void httpErrorStatusGivesDownloadError() throws Exception {
        start("action.CONFIG_UPLOAD", serve(404, new byte[] {'n', 'o'}));

        Intent error = await(APP + "response.DOWNLOAD_ERROR");
        // The text extra of the error intent must name the HTTP status, here 404.
        assertEquals("Bad HTTP response code: 404", error.getStringExtra("text"));
        assertFalse(reader.sentCommands().stream().anyMatch(c -> c.startsWith("CONFIG.LOAD")));
    }

    @Test
    public void readerErrorStatusFailsTheJob() throws Exception {
        // answerWithError returns the reader, so the two rules chain. Each rule matches commands
        // by prefix. The reader still takes the whole payload and only then replies with status
        // 103 or 102 instead of 0.
        reader.answerWithError("FIRMWARE.LOAD", 103).answerWithError("CONFIG.LOAD", 102);
        start("action.FIRMWARE_UPGRADE", Uri.fromFile(write("fw.bin", randomBytes(100))));
        // The FAILED broadcast's text must contain the status number the reader sent.
        assertTrue(await(APP + "status.FIRMWARE_UPGRADE_FAILED").getStringExtra("text").contains("103"));

        // A second job runs on the same service after the first one has failed.
        start("action.CONFIG_UPLOAD", Uri.fromFile(write("cfg.bin", randomBytes(100))));
        assertTrue(await(APP + "status.CONFIG_UPLOAD_FAILED").getStringExtra("text").contains("102"));
        assertEquals(-1, sent(APP + "status.CONFIG_UPLOAD_SUCCEED"));
    }

    private void start(String action, Uri uri) {
        // Robolectric's startCommand(0, 2) passes this intent to the running service's
        // onStartCommand with start id 2.
        service.withIntent(MXConnectService.createServiceIntent(app, APP + action, uri, null, null)).startCommand(0, 2);
    }

    private File write(String name, byte[] bytes) throws Exception {
        // The file goes in the app's cache dir, and Uri.fromFile on it gives a file: URI; writing
        // the same name again overwrites it.
        File file = new File(app.getCacheDir(), name);
        Files.write(file.toPath(), bytes);
        return file;
    }

    private Uri serve(int status, byte[] body) throws Exception {
        // Port 0 lets the system pick a free port, which the returned URI reads back. The one
        // context at "/" answers every path with the same status and body, 404 included.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The declared length equals the body size, so the client receives exactly these
            // bytes.
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return Uri.parse("http://127.0.0.1:" + server.getAddress().getPort() + "/files/data.bin");
    }

    private static byte[] randomBytes(int n) {
        byte[] bytes = new byte[n];
        // Seeding with n makes the content depend only on the size: every call for 100 bytes
        // returns the same bytes.
        new Random(n).nextBytes(bytes);
        return bytes;
    }

    private int sent(String action) {
        List<Intent> all = shadowOf(app).getBroadcastIntents();
        // Index of the first broadcast with this action, in the order the broadcasts were sent, or
        // -1 if none was sent.
        for (int i = 0; i < all.size(); i++) if (action.equals(all.get(i).getAction())) return i;
        return -1;
    }

    /** Runs the main looper (and its clock) in 20 ms steps until the broadcast is sent, up to 10 s; returns the first. */
    private Intent await(String action) {
        waitFor(() -> sent(action) >= 0, Duration.ofMillis(20));
        // get(0) is the first matching broadcast, the one the wait found.
        return broadcasts(app, action).get(0);
    }
}
