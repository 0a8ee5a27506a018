/*
 * Tests how the service applies managed restrictions to a connecting reader. Firmware and config
 * file URIs, plus the always-apply flag, are placed in the shadowed RestrictionsManager; a
 * StandInReader is attached and the service is started. Outcomes are read back through
 * ProviderDataReader from the app's content provider. connect sets the restrictions before the
 * reader and service exist, so the first connection already sees them; restrictionsChanged
 * rewrites them and broadcasts ACTION_APPLICATION_RESTRICTIONS_CHANGED to start another run
 * against the same reader. Tests poll the stored AppConfigUpdateResult, then check payloads the
 * reader received, load commands counted by prefix, and the order and fields of history events.
 */
package com.solvilio.mxconnect.service.core;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.RestrictionsManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Looper;

import com.solvilio.mxconnect.AppModule;
import com.solvilio.mxconnect.appconfig.model.AppConfigUpdateResult;
import com.solvilio.mxconnect.appconfig.model.InstallResult;
import com.solvilio.mxconnect.history.model.HistoryEvent;
import com.solvilio.mxconnect.history.model.HistoryEventType;
import com.solvilio.mxconnect.history.model.HistoryModel;
import com.solvilio.mxconnect.provider.BaseDataReader;
import com.solvilio.mxconnect.provider.ProviderDataReader;
import com.solvilio.mxconnect.service.MXConnectService;
import com.solvilio.mxconnect.standin.StandInReader;
import com.solvilio.mxconnect.standin.StandInUsbDeviceConnection;
import com.solvilio.mxconnect.standin.StandInUsbManager;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.threeten.bp.ZonedDateTime;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static com.solvilio.mxconnect.HostLoop.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The managed app config (restrictions) applied to a reader when it connects. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {StandInUsbManager.class, StandInUsbDeviceConnection.class})
public class AppConfigInstallTest {
    private final Application app = RuntimeEnvironment.getApplication();
    // Built with the app's own Gson from AppModule, so it parses the history and results the
    // service stores.
    private final BaseDataReader history = new ProviderDataReader(app.getContentResolver(), new AppModule(app).provideGson());
    // One CRLF-terminated command line; it is compared byte for byte with what the reader receives
    // and saves.
    private final byte[] configBytes = "SET DECODER.1D-SYMBOLOGIES ON\r\n".getBytes(StandardCharsets.US_ASCII);
    private String configUri;
    private StandInReader reader;
    private ServiceController<MXConnectService> service;

    @Before
    public void setUp() throws Exception {
        // A phone battery of 80 lets the install go ahead in every test except the low-battery
        // one, which lowers it to 5.
        shadowOf(app.getSystemService(BatteryManager.class)).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 80);
        File config = new File(app.getFilesDir(), "reader.mcfg");
        Files.write(config.toPath(), configBytes);
        // A file URI, the same form a managed config would carry; tests compare this exact string
        // with what is recorded.
        configUri = Uri.fromFile(config).toString();
    }

    @After
    public void tearDown() {
        // Both are guarded because the history-cap test never connects, and a test may fail before
        // connect assigns them.
        if (reader != null) reader.detach();
        if (service != null) service.destroy();
    }

    @Test
    public void configFromRestrictionsReachesReaderAndIsRecorded() {
        // A null firmware URI limits the run to the config upload.
        connect(null, configUri, false);
        waitFor(() -> configResult() == InstallResult.SUCCESS);

        // The payload of CONFIG.LOAD must equal the file unchanged, and the reader must have saved
        // that same content.
        assertArrayEquals(configBytes, reader.lastPayload("CONFIG.LOAD"));
        assertArrayEquals(configBytes, reader.savedConfig());
        // Follows one run from connect to upload success, each event recorded no earlier than the
        // one before it.
        assertInOrder(HistoryEventType.DEVICE_CONNECTED, HistoryEventType.APP_CONFIG_RECEIVED,
                HistoryEventType.CONFIG_DOWNLOAD_SUCCEEDED, HistoryEventType.CONFIG_UPLOAD_DMCC_STARTED,
                HistoryEventType.CONFIG_UPLOAD_SUCCEEDED);
        HistoryEvent connected = find(HistoryEventType.DEVICE_CONNECTED);
        // Serial and firmware version are the values StandInReader reports by default.
        assertEquals("1A2305PX0042", connected.getDeviceSerial());
        assertEquals("6.1.2", connected.getFirmwareVersion());
        assertEquals(InstallResult.SUCCESS, history.getAppConfigUpdateResult().getConfigUploadResult());
        assertEquals(configUri, history.getAppConfigUpdateResult().getAppConfig().getConfigFileUri());
    }

    @Test
    public void appliedConfigIsSentAgainOnlyWhenAlwaysApplyIsSet() {
        connect(null, configUri, false);
        waitFor(() -> configResult() == InstallResult.SUCCESS);

        // Same config with alwaysApply false: the second DEVICE_CONNECTED shows a second run took
        // place, yet CONFIG.LOAD is still sent only once.
        restrictionsChanged(null, configUri, false);
        waitFor(() -> count(HistoryEventType.DEVICE_CONNECTED) == 2 && configResult() == InstallResult.SUCCESS);
        assertEquals(1, loads("CONFIG.LOAD"));

        // With alwaysApply true the same config is uploaded again, giving a second
        // CONFIG_UPLOAD_SUCCEEDED and a second CONFIG.LOAD.
        restrictionsChanged(null, configUri, true);
        waitFor(() -> count(HistoryEventType.CONFIG_UPLOAD_SUCCEEDED) == 2 && configResult() == InstallResult.SUCCESS);
        assertEquals(2, loads("CONFIG.LOAD"));
    }

    @Test
    public void lowBatteryRecordsItAndSendsNothing() {
        // Phone battery at 5, while the reader reports 87, as checked below; the run must fail
        // before anything is sent.
        shadowOf(app.getSystemService(BatteryManager.class)).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 5);
        connect(null, configUri, false);
        waitFor(() -> configResult() == InstallResult.FAILURE);

        HistoryEvent low = find(HistoryEventType.INSUFFICIENT_BATTERY_LEVEL);
        assertEquals("87", low.getAdditionalInfo().get(HistoryEvent.KEY_MX_BATTERY_LEVEL));
        assertEquals("5", low.getAdditionalInfo().get(HistoryEvent.KEY_PHONE_BATTERY_LEVEL));
        // Neither load command is sent, so nothing is written to the reader on low battery.
        assertEquals(0, loads("CONFIG.LOAD") + loads("FIRMWARE.LOAD"));
    }

    @Test
    public void failedDownloadsRecordFailures() {
        // The file is never created, so both downloads fail; each failure is recorded with its
        // URI.
        String missing = Uri.fromFile(new File(app.getFilesDir(), "missing.bin")).toString();
        connect(missing, missing, false);
        waitFor(() -> configResult() == InstallResult.FAILURE);

        assertEquals(missing, find(HistoryEventType.FIRMWARE_DOWNLOAD_FAILED).getAdditionalInfo().get(HistoryEvent.KEY_FIRMWARE_URI));
        assertEquals(missing, find(HistoryEventType.CONFIG_DOWNLOAD_FAILED).getAdditionalInfo().get(HistoryEvent.KEY_CONFIG_URI));
        assertEquals(InstallResult.FAILURE, history.getAppConfigUpdateResult().getFirmwareInstallResult());
        assertEquals(0, loads("CONFIG.LOAD") + loads("FIRMWARE.LOAD"));
    }

    @Test
    public void changedReaderSerialIsRecordedAndConfigReapplied() {
        connect(null, configUri, false);
        waitFor(() -> configResult() == InstallResult.SUCCESS);

        // A new serial between runs makes the second run see a different reader, so the config is
        // uploaded again even though alwaysApply is false.
        reader.set("DEVICE.SERIAL-NUMBER", "1A2305PX0099");
        restrictionsChanged(null, configUri, false);
        waitFor(() -> count(HistoryEventType.CONFIG_UPLOAD_SUCCEEDED) == 2 && configResult() == InstallResult.SUCCESS);

        HistoryEvent change = find(HistoryEventType.DEVICE_CHANGE_DETECTED);
        assertEquals("1A2305PX0099", change.getDeviceSerial());
        assertEquals("1A2305PX0042", change.getAdditionalInfo().get(HistoryEvent.KEY_PREVIOUS_DEVICE_SERIAL));
        assertEquals(2, loads("CONFIG.LOAD"));
    }

    @Test
    public void firmwareIsLoadedOnceAndRecordedAsInstalledWhenTheReaderRunsIt() throws Exception {
        // The fields are 12 bytes, so the header length is 9 + 12 = 21, written as 0015, and the
        // header covers exactly the fields.
        byte[] fields = "x|6.2.0|LOT7".getBytes(StandardCharsets.US_ASCII);
        byte[] firmware = firmware(9 + fields.length, fields);
        String firmwareUri = write("fw.bin", firmware);

        connect(firmwareUri, configUri, false);
        // Loading the file is not yet an install; this first run only records that the reader
        // accepted FIRMWARE.LOAD with result OK.
        waitFor(() -> firmwareResult() == InstallResult.SUCCESS);
        assertArrayEquals(firmware, reader.lastPayload("FIRMWARE.LOAD"));
        assertEquals("OK", find(HistoryEventType.FIRMWARE_INSTALL_DMCC_ENDED).getAdditionalInfo().get(HistoryEvent.KEY_FIRMWARE_INSTALL_DMCC_RESULT));

        // Once the reader reports the version parsed from the file, the next run records
        // FIRMWARE_INSTALL_SUCCEEDED and does not send FIRMWARE.LOAD again.
        reader.set("DEVICE.FIRMWARE-VER", "6.2.0");
        restrictionsChanged(firmwareUri, configUri, false);
        waitFor(() -> configResult() == InstallResult.SUCCESS);
        assertEquals("6.2.0", find(HistoryEventType.FIRMWARE_INSTALL_SUCCEEDED).getFirmwareVersion());
        assertEquals(InstallResult.SUCCESS, history.getAppConfigUpdateResult().getFirmwareInstallResult());
        assertEquals(1, loads("FIRMWARE.LOAD"));
    }

    @Test
    public void firmwareWhoseHeaderLengthIsBelowItsDataIsRecordedAsUnreadable() throws Exception {
        // A header length of 5 is less than the 9 + 12 = 21 bytes the fields need, so the version
        // cannot be read; the config is null so only firmware runs.
        connect(write("short.bin", firmware(5, "x|6.2.0|LOT7".getBytes(StandardCharsets.US_ASCII))), null, false);
        waitFor(() -> firmwareResult() == InstallResult.FAILURE);

        // find throws an AssertionError when the event is missing, so this line is the assertion.
        find(HistoryEventType.FIRMWARE_VERSION_PARSE_FAILED);
        assertEquals(0, loads("FIRMWARE.LOAD"));
    }

    @Test
    public void historyIsCappedAtThousandKeepingTheNewest() {
        Gson gson = new AppModule(app).provideGson();
        ServiceModule module = new ServiceModule();
        HistoryRecorder.HistoryStore store = module.createHistoryStore(app.getContentResolver(), gson);
        ZonedDateTime start = ZonedDateTime.now().minusDays(1);
        List<HistoryEvent> full = new ArrayList<>();
        // 1000 events one minute apart, starting a day back, so index 0 is the oldest and index
        // 999 the newest.
        for (int i = 0; i < 1000; i++) full.add(HistoryEvent.deviceConnectedEvent(start.plusMinutes(i), "S" + i, "6.1.2"));
        store.saveHistory(new HistoryModel(null, null, null, null, null, null, null, full));

        // A 1001st event goes through the recorder, which must drop the oldest to stay at 1000.
        module.createHistoryRecorder(gson, history, store).recordDeviceDisconnected("S1000", "6.1.2");

        List<HistoryEvent> capped = events();
        assertEquals(1000, capped.size());
        assertTrue(capped.contains(full.get(999)));
        assertFalse(capped.contains(full.get(0)));
        // The maximum under HistoryEvent's own ordering must be the disconnect just recorded.
        assertEquals(HistoryEventType.DEVICE_DISCONNECTED, Collections.max(capped).getHistoryEventType());
    }

    /** A firmware file: magic, the header length as four hex digits, then fields from byte 9, masked with 0x0D. */
    private static byte[] firmware(int headerLength, byte[] fields) {
        // 300 bytes in all; byte 8 and everything after the fields stay zero.
        byte[] firmware = new byte[300];
        // %04x gives four lowercase hex digits, for example 21 becomes 0015 and 5 becomes 0005.
        byte[] header = ("NJCU" + String.format("%04x", headerLength)).getBytes(StandardCharsets.US_ASCII);
        // The four magic bytes stay plain; only the four length digits, at indexes 4 to 7, are
        // XORed with 0x0D.
        for (int i = 0; i < header.length; i++) firmware[i] = (byte) (i < 4 ? header[i] : header[i] ^ 0x0D);
        for (int i = 0; i < fields.length; i++) firmware[9 + i] = (byte) (fields[i] ^ 0x0D);
        return firmware;
    }

    private String write(String name, byte[] data) throws Exception {
        File file = new File(app.getFilesDir(), name);
        Files.write(file.toPath(), data);
        return Uri.fromFile(file).toString();
    }

    private void connect(String firmwareFile, String configFile, boolean alwaysApply) {
        // Restrictions come first, then the reader, then the service, so the service finds both
        // when it starts.
        restrict(firmwareFile, configFile, alwaysApply);
        reader = StandInReader.attachDevice(app);
        service = Robolectric.buildService(MXConnectService.class, MXConnectService.createIntent(app)).create().startCommand(0, 1);
    }

    private void restrictionsChanged(String firmwareFile, String configFile, boolean alwaysApply) {
        restrict(firmwareFile, configFile, alwaysApply);
        // The broadcast is handled on the main looper, so idling delivers it to the service's
        // receiver before the test waits.
        app.sendBroadcast(new Intent(Intent.ACTION_APPLICATION_RESTRICTIONS_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void restrict(String firmwareFile, String configFile, boolean alwaysApply) {
        Bundle restrictions = new Bundle();
        // A null URI is stored as a null value, and the tests use that to mean no firmware or no
        // config.
        restrictions.putString("firmwareFile", firmwareFile);
        restrictions.putString("configFile", configFile);
        restrictions.putBoolean("alwaysApplyConfig", alwaysApply);
        shadowOf((RestrictionsManager) app.getSystemService(Context.RESTRICTIONS_SERVICE)).setApplicationRestrictions(restrictions);
    }

    private InstallResult configResult() {
        AppConfigUpdateResult result = history.getAppConfigUpdateResult();
        // Null until the service has stored a result, so a waitFor on this keeps polling rather
        // than failing.
        return result != null ? result.getConfigUploadResult() : null;
    }

    private InstallResult firmwareResult() {
        AppConfigUpdateResult result = history.getAppConfigUpdateResult();
        return result != null ? result.getFirmwareInstallResult() : null;
    }

    private List<HistoryEvent> events() {
        List<HistoryEvent> events = history.getHistoryEvents();
        // Before any history exists the reader returns null; an empty list lets count and find
        // work without checking for it.
        return events != null ? events : new ArrayList<>();
    }

    private long count(HistoryEventType type) {
        return events().stream().filter(e -> e.getHistoryEventType() == type).count();
    }

    private HistoryEvent find(HistoryEventType type) {
        // Takes the first event of the type; the failure message lists every event to show what
        // was recorded instead.
        return events().stream().filter(e -> e.getHistoryEventType() == type).findFirst()
                .orElseThrow(() -> new AssertionError("no " + type + " in " + events()));
    }

    /** Each type is recorded, and no earlier than the one before it. */
    private void assertInOrder(HistoryEventType... types) {
        // Checks neighbouring pairs only; since find takes each type's first occurrence, later
        // repeats of a type are not compared.
        for (int i = 1; i < types.length; i++) {
            assertTrue(types[i - 1] + " after " + types[i], find(types[i - 1]).compareTo(find(types[i])) <= 0);
        }
    }

    private long loads(String command) {
        // The trailing space makes the prefix match only this command followed by its arguments,
        // not a longer command name.
        return reader.sentCommands().stream().filter(c -> c.startsWith(command + " ")).count();
    }
}
