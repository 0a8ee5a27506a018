/*
 * Checks the rules beneath the transfer jobs without a running service. It covers which
 * DownloadTask DownloadFactory builds for each URI scheme, that jobs started on a DmccConnection
 * that never connected end in FAILED, and the charge each job needs. The handler tests install a
 * factory with IntentRouter.setDownloadFactory before building IntentHandlers with
 * IntentRouter.createHandler. Results come back through the HandlerListener while the main looper
 * is idled.
 */
package com.solvilio.mxconnect.transfer;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import com.solvilio.mxconnect.connection.DmccConnection;
import com.solvilio.mxconnect.usb.connection.ConnectionManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TransferRulesTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void eachUriKindReachesItsTask() throws Exception {
        // Content: URIs resolve only through the cache handed to the factory here.
        DownloadFactory factory = DownloadFactory.create(app);
        ContentUriCache cache = new ContentUriCache(app);
        factory.setContentUriCache(cache);

        // The assertion below shows that $DOWNLOADS$ in a file URI maps to the public Downloads
        // directory.
        DownloadTask<?> file = factory.createDownload(Uri.parse("file:///$DOWNLOADS$/fw.bin"));
        assertTrue(file instanceof FileSource);
        assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "fw.bin"),
                file.getPayload());

        // a content: URI is read from the copy ContentUriCache made of it, and only then
        Uri content = Uri.parse("content://com.example.files/reader.cfg");
        expectIOException(factory, content);
        shadowOf(app.getContentResolver()).registerInputStream(content, new ByteArrayInputStream(new byte[] {1, 2, 3}));
        cache.cacheContent(content);
        DownloadTask<?> copy = factory.createDownload(content);
        assertTrue(copy instanceof FileSource);
        // The payload is the File holding the copy, and its 3 bytes are the registered stream {1,
        // 2, 3}.
        assertEquals(3, Files.readAllBytes(((File) copy.getPayload()).toPath()).length);

        // Both http and https give an HttpDownloadTask. Its payload is an okhttp3 Request for the
        // same URL, with port and path kept.
        for (String url : new String[] {"http://127.0.0.1:8080/a.cfg", "https://127.0.0.1/b.cfg"}) {
            DownloadTask<?> http = factory.createDownload(Uri.parse(url));
            assertTrue(http instanceof HttpDownloadTask);
            assertEquals(url, ((okhttp3.Request) http.getPayload()).url().toString());
        }
        // Any other scheme, here ftp, is refused with IOException.
        expectIOException(factory, Uri.parse("ftp://127.0.0.1/c.cfg"));
    }

    @Test
    public void readerDisconnectedFailsTheJob() throws Exception {
        File file = new File(app.getCacheDir(), "data.bin");
        Files.write(file.toPath(), new byte[] {1, 2, 3});
        // The handlers created below take their downloads from this factory.
        IntentRouter.setDownloadFactory(DownloadFactory.create(app));
        // This connection's ConnectionManager is new and was never told to connect.
        DmccConnection notConnected = new DmccConnection(app, new ConnectionManager());
        List<Intent> results = new ArrayList<>();
        HandlerListener<Intent> listener = new HandlerListener<Intent>() {
            public void onStatus(IntentHandler command, NotificationStatus status) { }
            public void onProgress(IntentHandler command, NotificationStatus status, Intent data) { }
            public void onCode(IntentHandler command, int resultCode, Intent data) {
                // Only results with code -1 are kept; the test expects exactly one per job.
                if (resultCode == -1) results.add(data);
            }
        };

        for (String job : new String[] {"FIRMWARE_UPGRADE", "CONFIG_UPLOAD"}) {
            Intent intent = new Intent("com.solvilio.mxconnect.action." + job, Uri.fromFile(file));
            IntentRouter.createHandler(app.getResources(), intent, listener).start(notConnected);
        }
        // The loop idles the main looper with 10 ms sleeps, at most 500 times (about 5 s), and
        // stops as soon as both results are in.
        for (int i = 0; i < 500 && results.size() < 2; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(2, results.size());
        for (Intent result : results) {
            assertTrue(result.getAction().endsWith("_FAILED"));
            // Both jobs must fail with the same text.
            assertEquals("Reader not connected", result.getStringExtra("text"));
        }
    }

    /** The service starts a job only at this battery charge (isBatteryChargeEnough), else defers it. */
    @Test
    public void batteryChargeNeededPerJob() throws Exception {
        IntentRouter.setDownloadFactory(DownloadFactory.create(app));
        Uri data = Uri.parse("http://127.0.0.1/data.bin");
        // A null listener is enough, since these handlers are only asked about the charge and are
        // never started.
        IntentHandler firmware = IntentRouter.createHandler(app.getResources(),
                new Intent("com.solvilio.mxconnect.action.FIRMWARE_UPGRADE", data), null);
        IntentHandler config = IntentRouter.createHandler(app.getResources(),
                new Intent("com.solvilio.mxconnect.action.CONFIG_UPLOAD", data), null);
        // Firmware needs a charge of at least 20 and config at least 5: 19 and 4 are refused, 20
        // and 5 are accepted.
        assertEquals(Arrays.asList(false, true, false, true), Arrays.asList(firmware.isBatteryChargeEnough(19),
                firmware.isBatteryChargeEnough(20), config.isBatteryChargeEnough(4), config.isBatteryChargeEnough(5)));
    }

    /**
     * Fails the test unless createDownload throws IOException for uri; the caught exception is the
     * expected outcome.
     */
    private static void expectIOException(DownloadFactory factory, Uri uri) {
        try {
            factory.createDownload(uri);
            fail("no IOException for " + uri);
        } catch (IOException expected) {
        }
    }
}
