package com.solvilio.mxconnect.settings;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;

import com.google.android.gms.oss.licenses.OssLicensesMenuActivity;
import com.solvilio.mxconnect.AppModule;
import com.solvilio.mxconnect.MXConnectActivity;
import com.solvilio.mxconnect.MXConnectApplication;
import com.solvilio.mxconnect.R;
import com.solvilio.mxconnect.appconfig.model.AppConfig;
import com.solvilio.mxconnect.appconfig.model.AppConfigUpdateResult;
import com.solvilio.mxconnect.appconfig.model.InstallResult;
import com.solvilio.mxconnect.service.MXConnectService;
import com.solvilio.mxconnect.standin.StandInReader;
import com.solvilio.mxconnect.standin.StandInUsbDeviceConnection;
import com.solvilio.mxconnect.standin.StandInUsbManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The settings screen, the about screen and the licences item, opened as the launcher opens them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {StandInUsbManager.class, StandInUsbDeviceConnection.class})
public class SettingsActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<MXConnectService> service;
    private SettingsActivity activity;

    @org.junit.Before public void dbg() { org.robolectric.shadows.ShadowLog.stream = System.out; }
    @After
    public void stop() {
        if (service != null) {
            service.destroy();
        }
    }

    /** Launches the app (ACTION_MAIN), runs the service it starts and opens the activity it asks for. */
    private SettingsActivity openApp() {
        Robolectric.buildActivity(MXConnectActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        service = Robolectric.buildService(MXConnectService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        Intent settings = shadowOf(app).getNextStartedActivity();
        activity = Robolectric.buildActivity(SettingsActivity.class, settings).setup().get();
        idle();
        return activity;
    }

    private SettingsFragment fragment() {
        return (SettingsFragment) activity.getSupportFragmentManager().findFragmentByTag(SettingsFragment.TAG);
    }

    private Preference row(String key) {
        return fragment().findPreference(key);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper and, as Android does, hands the service what is started for it. */
    private void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                System.out.println("DBG " + new com.solvilio.mxconnect.provider.ProviderDataReader(app.getContentResolver(), new AppModule(app).provideGson()).getAppConfigUpdateResult() + " " + row("firmware_update").getSummary()+ row("firmware_update").getIcon() + " conn " + row("connection_state").getSummary());
                fail("timed out");
            }
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            for (Intent next; service != null && (next = shadowOf(app).getNextStartedService()) != null; ) {
                service.withIntent(next).startCommand(0, 2);
            }
        }
    }

    private void storeUpdateResult(InstallResult firmware, InstallResult config) {
        AppConfig appConfig = new AppConfig("file:///sdcard/fw.zip", "file:///sdcard/cfg.mcfg", true);
        ContentValues values = new ContentValues();
        values.put("app_config_update_result_value",
                new AppModule(app).provideGson().toJson(new AppConfigUpdateResult(appConfig, firmware, config)));
        app.getContentResolver().insert(MXConnectApplication.configUpdateResultUri(), values);
    }

    @Test
    public void readerRowsFillFromReaderAndClearWhenItGoes() throws Exception {
        StandInReader reader = StandInReader.attachDevice(app);
        openApp();

        waitFor(() -> row("serial_number").isVisible() && row("battery_level").isVisible());
        assertEquals("Connected", row("connection_state").getSummary());
        assertEquals("MX-1502", row("device_type").getSummary());
        assertEquals("MX1502-StandIn", row("device_name").getSummary());
        assertEquals("6.1.2", row("firmware_version").getSummary());
        assertEquals("00:D0:24:5A:0F:31", row("mac_address").getSummary());
        assertEquals("1A2305PX0042", row("serial_number").getSummary());
        assertEquals("87%", row("battery_level").getSummary());

        reader.detach();
        waitFor(() -> "Disconnected".contentEquals(row("connection_state").getSummary()));
        for (String key : Arrays.asList("device_type", "device_name", "firmware_version", "mac_address", "serial_number", "battery_level")) {
            assertFalse(key, row(key).isVisible());
        }
    }

    @Test
    public void emptyValueLeavesRowAsItWas() {
        activity = Robolectric.buildActivity(SettingsActivity.class, SettingsActivity.createIntent(app)).setup().get();
        idle();
        app.sendBroadcast(new Intent("com.solvilio.mxconnect.response.DEVICE_TYPE").putExtra("value", "MX-1502"));
        app.sendBroadcast(new Intent("com.solvilio.mxconnect.response.SEND_DMCC").putExtra("dmcc", "GET DEVICE.NAME").putExtra("value", "Line 4"));
        app.sendBroadcast(new Intent("com.solvilio.mxconnect.response.SEND_DMCC").putExtra("dmcc", "GET DEVICE.NAME").putExtra("value", ""));
        app.sendBroadcast(new Intent("com.solvilio.mxconnect.response.DEVICE_TYPE").putExtra("value", ""));
        idle();

        assertEquals("Line 4", row("device_name").getSummary());
        assertEquals("MX-1502", row("device_type").getSummary());
        assertTrue(row("device_type").isVisible());
    }

    @Test
    public void storagePermissionRowAsksAndShowsGrant() {
        openApp();
        CheckBoxPreference permission = (CheckBoxPreference) row("storage_permission");
        assertFalse(permission.isChecked());

        permission.performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Arrays.asList(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE), Arrays.asList(request.requestedPermissions));

        shadowOf(app).grantPermissions(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertTrue(permission.isChecked());
        assertFalse(permission.isEnabled());
    }

    @Test
    public void refusedPermissionShowsDeniedState() {
        openApp();
        CheckBoxPreference permission = (CheckBoxPreference) row("storage_permission");
        permission.performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();

        // READ_EXTERNAL_STORAGE, asked first, decides.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
        assertFalse(permission.isChecked());
        assertTrue(permission.isEnabled());
    }

    @Test
    public void updateRowsShowStoredResult() throws Exception {
        storeUpdateResult(InstallResult.SUCCESS, InstallResult.FAILURE);
        StandInReader.attachDevice(app);
        openApp();

        Preference firmware = row("firmware_update");
        Preference config = row("configuration_update");
        waitFor(() -> firmware.getIcon() != null && config.getIcon() != null);
        assertEquals("file:///sdcard/fw.zip", firmware.getSummary());
        assertEquals("file:///sdcard/cfg.mcfg", config.getSummary());
        assertEquals("Configuration update (always applied)", config.getTitle());
        assertEquals(R.drawable.ic_check_mark, shadowOf(firmware.getIcon()).getCreatedFromResId());
        assertEquals(R.drawable.ic_red_cross, shadowOf(config.getIcon()).getCreatedFromResId());
    }

    @Test
    public void unknownResultClearsIconsOnChange() throws Exception {
        storeUpdateResult(InstallResult.SUCCESS, InstallResult.FAILURE);
        StandInReader.attachDevice(app);
        openApp();
        Preference firmware = row("firmware_update");
        Preference config = row("configuration_update");
        waitFor(() -> firmware.getIcon() != null && config.getIcon() != null);

        storeUpdateResult(InstallResult.UNKNOWN, InstallResult.UNKNOWN);
        app.sendBroadcast(new Intent(Intent.ACTION_APPLICATION_RESTRICTIONS_CHANGED));
        waitFor(() -> firmware.getIcon() == null && config.getIcon() == null);
        assertEquals("file:///sdcard/fw.zip", firmware.getSummary());
    }

    @Test
    public void aboutShowsIconNameVersionAndCopyright() {
        openApp();
        shadowOf(activity).clickMenuItem(R.id.about);
        idle();

        assertEquals("About", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
        assertEquals("MX Connect", ((TextView) activity.findViewById(R.id.name)).getText().toString());
        assertEquals("v2.0.1 (119)", ((TextView) activity.findViewById(R.id.version)).getText().toString());
        assertEquals("\u00A9 2017-2021 Example Company", ((TextView) activity.findViewById(R.id.copyright)).getText().toString());
        assertTrue(((ImageView) activity.findViewById(R.id.icon)).getDrawable() != null);
    }

    @Test
    public void licencesItemOpensLicencesWithTitle() {
        openApp();
        shadowOf(activity).clickMenuItem(R.id.openSourceLicenes);

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(OssLicensesMenuActivity.class.getName(), started.getComponent().getClassName());
        OssLicensesMenuActivity licences = Robolectric.buildActivity(OssLicensesMenuActivity.class, started).setup().get();
        assertEquals("Open-source licences", licences.getSupportActionBar().getTitle().toString());
    }
}
