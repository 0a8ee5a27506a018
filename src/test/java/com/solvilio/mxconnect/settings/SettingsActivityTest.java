/*
 * Tests SettingsActivity and its SettingsFragment under Robolectric. openApp launches
 * MXConnectActivity, then builds the service and the settings screen from the intents that launch
 * queued. openSettingsAlone opens the screen directly, with no service, for tests that need no
 * reader. Reader rows are filled either by the service talking to a StandInReader or by response
 * broadcasts the test sends itself. Update rows and the update log read a result and a history
 * that the tests insert into the app's content provider as JSON. The local waitFor pumps the main
 * looper and passes each queued service start to the running service; stop destroys that service
 * after each test.
 */
package com.solvilio.mxconnect.settings;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.oss.licenses.OssLicensesMenuActivity;
import com.solvilio.mxconnect.AppModule;
import com.solvilio.mxconnect.HostLoop;
import com.solvilio.mxconnect.MXConnectActivity;
import com.solvilio.mxconnect.MXConnectApplication;
import com.solvilio.mxconnect.R;
import com.solvilio.mxconnect.appconfig.model.AppConfig;
import com.solvilio.mxconnect.appconfig.model.AppConfigUpdateResult;
import com.solvilio.mxconnect.appconfig.model.InstallResult;
import com.solvilio.mxconnect.history.model.HistoryEvent;
import com.solvilio.mxconnect.history.model.HistoryModel;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.threeten.bp.ZoneOffset;
import org.threeten.bp.ZonedDateTime;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The settings screen, its update log, the about screen and the licences item, opened as the
 * launcher opens them; the rules open SettingsActivity alone where no reader is needed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {StandInUsbManager.class, StandInUsbDeviceConnection.class})
public class SettingsActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    // Stays null in tests that use openSettingsAlone, so both stop and waitFor check for it.
    private ServiceController<MXConnectService> service;
    private ActivityController<SettingsActivity> screen;
    private SettingsActivity activity;

    @After
    public void stop() {
        if (service != null) {
            service.destroy();
        }
    }

    /** Launches the app (ACTION_MAIN), runs the service it starts and opens the activity it asks for. */
    private SettingsActivity openApp() {
        // setup runs the launcher through create, start and resume; the test relies on it queuing
        // one service start and one settings activity start.
        Robolectric.buildActivity(MXConnectActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        // The first start uses start id 1; every later start in waitFor uses 2.
        service = Robolectric.buildService(MXConnectService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        Intent settings = shadowOf(app).getNextStartedActivity();
        screen = Robolectric.buildActivity(SettingsActivity.class, settings).setup();
        activity = screen.get();
        // Runs work the screen posted while opening, so rows show their first state before tests
        // read them.
        idle();
        return activity;
    }

    private void openSettingsAlone() {
        screen = Robolectric.buildActivity(SettingsActivity.class, SettingsActivity.createIntent(app)).setup();
        activity = screen.get();
        idle();
    }

    private SettingsFragment fragment() {
        // The fragment is found by its TAG; if it were missing, row would fail with a null
        // pointer.
        return (SettingsFragment) activity.getSupportFragmentManager().findFragmentByTag(SettingsFragment.TAG);
    }

    private Preference row(String key) {
        // findPreference returns null for an unknown key, so a mistyped key fails at the first
        // call on the row.
        return fragment().findPreference(key);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds and, as Android does, hands the service what is started for it. */
    private void waitFor(BooleanSupplier condition) {
        HostLoop.waitFor(condition, () -> {
            // Drains every queued service start before the next check; the loop stops once the
            // queue is empty or there is no service.
            for (Intent next; service != null && (next = shadowOf(app).getNextStartedService()) != null; ) {
                service.withIntent(next).startCommand(0, 2);
            }
        });
    }

    /**
     * Stores a result as the install run does when it ends (the service resets it to UNKNOWN when
     * the reader connects) and shows the screen again, as when the user comes back to it.
     */
    private void showUpdateResult(InstallResult firmware, InstallResult config) throws Exception {
        // alwaysApply is true here, which gives the config row its always-applied title.
        AppConfig appConfig = new AppConfig("file:///sdcard/fw.zip", "file:///sdcard/cfg.mcfg", true);
        ContentValues values = new ContentValues();
        // Stored as JSON under the provider's result column, written with the same Gson the app
        // uses to read it.
        values.put("app_config_update_result_value",
                new AppModule(app).provideGson().toJson(new AppConfigUpdateResult(appConfig, firmware, config)));
        app.getContentResolver().insert(MXConnectApplication.configUpdateResultUri(), values);
        // Pausing and resuming makes the screen read the stored result again; the firmware URI
        // appearing in its row shows that the read happened.
        screen.pause().resume();
        waitFor(() -> "file:///sdcard/fw.zip".contentEquals(row("firmware_update").getSummary()));
    }

    private StandInReader openAppWithReader() throws Exception {
        // The reader is attached before the app opens, so the service finds it on its first start.
        StandInReader reader = StandInReader.attachDevice(app);
        openApp();
        // The serial number row becoming visible is taken as the sign that the reader has
        // connected and been queried.
        waitFor(() -> row("serial_number").isVisible());
        return reader;
    }

    @Test
    public void readerRowsFillFromReaderAndClearWhenItGoes() throws Exception {
        StandInReader reader = openAppWithReader();
        // The battery row is waited for separately, because it can become visible after the serial
        // number row.
        waitFor(() -> row("battery_level").isVisible());
        assertEquals("Connected", row("connection_state").getSummary());
        assertEquals("MX-1502", row("device_type").getSummary());
        assertEquals("MX1502-StandIn", row("device_name").getSummary());
        assertEquals("6.1.2", row("firmware_version").getSummary());
        assertEquals("00:D0:24:5A:0F:31", row("mac_address").getSummary());
        assertEquals("1A2305PX0042", row("serial_number").getSummary());
        assertEquals("87%", row("battery_level").getSummary());

        reader.detach();
        waitFor(() -> "Disconnected".contentEquals(row("connection_state").getSummary()));
        // After detach every reader row is hidden, not just emptied.
        for (String key : Arrays.asList("device_type", "device_name", "firmware_version", "mac_address", "serial_number", "battery_level")) {
            assertFalse(key, row(key).isVisible());
        }
    }

    @Test
    public void emptyValueLeavesRowAsItWas() {
        openSettingsAlone();
        // Each row gets a non-empty value first and an empty one after; the empty ones must be
        // ignored, so the first values remain and the type row stays visible.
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
        // Both storage permissions are asked for in one request, read permission first.
        assertEquals(Arrays.asList(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE), Arrays.asList(request.requestedPermissions));

        // The grant is recorded on the application as well as passed in the result array, so both
        // sources agree when the row updates.
        shadowOf(app).grantPermissions(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertTrue(permission.isChecked());
        // Once granted, the row is checked and disabled, since there is nothing left to ask for.
        assertFalse(permission.isEnabled());
    }

    @Test
    public void refusedPermissionShowsDeniedState() {
        openSettingsAlone();
        CheckBoxPreference permission = (CheckBoxPreference) row("storage_permission");
        permission.performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();

        // READ_EXTERNAL_STORAGE, asked first, decides.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
        // On refusal the row stays unchecked and enabled, so it can be clicked to ask again.
        assertFalse(permission.isChecked());
        assertTrue(permission.isEnabled());
    }

    @Test
    public void updateRowsShowStoredResult() throws Exception {
        openAppWithReader();
        // A firmware success and a config failure give one row each icon: a check mark and a red
        // cross.
        showUpdateResult(InstallResult.SUCCESS, InstallResult.FAILURE);

        Preference firmware = row("firmware_update");
        Preference config = row("configuration_update");
        // Icons can be set after the summaries, so the test waits for both before comparing them.
        waitFor(() -> firmware.getIcon() != null && config.getIcon() != null);
        assertEquals("file:///sdcard/cfg.mcfg", config.getSummary());
        assertEquals("Configuration update (always applied)", config.getTitle());
        assertEquals(R.drawable.ic_check_mark, shadowOf(firmware.getIcon()).getCreatedFromResId());
        assertEquals(R.drawable.ic_red_cross, shadowOf(config.getIcon()).getCreatedFromResId());
    }

    @Test
    public void unknownResultShowsNoIcon() throws Exception {
        openAppWithReader();
        // Real results first, so both rows have icons that the UNKNOWN result then has to clear.
        showUpdateResult(InstallResult.FAILURE, InstallResult.SUCCESS);
        waitFor(() -> row("firmware_update").getIcon() != null && row("configuration_update").getIcon() != null);

        showUpdateResult(InstallResult.UNKNOWN, InstallResult.UNKNOWN);
        waitFor(() -> row("firmware_update").getIcon() == null && row("configuration_update").getIcon() == null);
        // Clearing the icon leaves the URI summary in place.
        assertEquals("file:///sdcard/cfg.mcfg", row("configuration_update").getSummary());
    }

    private void storeHistory(HistoryEvent... events) {
        ContentValues values = new ContentValues();
        // History goes in as one JSON model under the provider's history column; the model's other
        // fields are left null.
        values.put("history_model_value", new AppModule(app).provideGson().toJson(
                new HistoryModel(null, null, null, null, null, null, null, Arrays.asList(events))));
        app.getContentResolver().insert(MXConnectApplication.historyUri(), values);
    }

    private RecyclerView openUpdateLog() throws Exception {
        row("update_log").performClick();
        // The progress bar turning GONE marks the log as loaded; the null check covers the moment
        // before the log view exists.
        waitFor(() -> activity.findViewById(R.id.progressBar) != null
                && activity.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        return activity.findViewById(R.id.historyRv);
    }

    private static View rowAt(RecyclerView list, int position) {
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        // A holder exists only for a position that has been laid out, so rows off screen come back
        // null.
        return holder != null ? holder.itemView : null;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    @Config(qualifiers = "h2000dp")
    public void updateLogListsEventsNewestFirstWithCurrentReaderHighlighted() throws Exception {
        ZonedDateTime day = ZonedDateTime.of(2021, 3, 1, 10, 0, 0, 0, ZoneOffset.UTC);
        // Stored out of time order: connect at day, failure two hours later and disconnect one
        // hour later; newest first gives failure, disconnect, connect.
        storeHistory(HistoryEvent.deviceConnectedEvent(day, "OTHER-7", "5.0.0"),
                HistoryEvent.firmwareInstallFailedEvent(day.plusHours(2), "1A2305PX0042", "6.1.2", "file:///sdcard/fw.zip"),
                HistoryEvent.deviceDisconnectedEvent(day.plusHours(1), "OTHER-7", "5.0.0"));
        openAppWithReader();
        RecyclerView list = openUpdateLog();
        assertEquals("Update log", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());

        // The events the app recorded for the reader just connected are newer and come first.
        int n = list.getAdapter().getItemCount();
        String[][] expected = {{"FW Install Failed", "1A2305PX0042"}, {"Device Disconnected", "OTHER-7"}, {"Device Connected", "OTHER-7"}};
        for (int i = 0; i < n; i++) {
            View r = rowAt(list, i);
            String serial = text(r, R.id.serialNumberTv);
            // i - n + 3 maps the last three rows to 0, 1 and 2; with n = 5, rows 2, 3 and 4 become
            // 0, 1 and 2.
            if (i >= n - 3) {
                assertEquals(expected[i - n + 3][0], text(r, R.id.eventTypeTv));
                assertEquals(expected[i - n + 3][1], serial);
            }
            // Rows for the connected reader's serial have a transparent background, and every
            // other serial gets lighter_grey.
            int background = activity.getColor(serial.equals("1A2305PX0042") ? R.color.transparent : R.color.lighter_grey);
            assertEquals(serial, background, ((ColorDrawable) r.getBackground()).getColor());
        }

        // Clicking the failure row expands its details, which show the firmware URI label and
        // value on two lines.
        rowAt(list, n - 3).performClick();
        waitFor(() -> rowAt(list, n - 3) != null && rowAt(list, n - 3).findViewById(R.id.detailsLL).getVisibility() == View.VISIBLE);
        assertEquals("Firmware URI\nfile:///sdcard/fw.zip", text(rowAt(list, n - 3), R.id.additionalInfoTv));
        // Only the row that was clicked expands; its neighbour stays collapsed.
        assertEquals(View.GONE, rowAt(list, n - 2).findViewById(R.id.detailsLL).getVisibility());
    }

    @Test
    public void updateLogShowsEmptyTextWithoutEvents() throws Exception {
        // Without a reader and with no stored history, the log must fall back to its empty text.
        openApp();
        openUpdateLog();
        TextView empty = activity.findViewById(R.id.emptyHistoryTv);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals("No updates recorded yet", empty.getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.historyRv).getVisibility());
    }

    @Test
    public void aboutShowsIconNameVersionAndCopyright() {
        openApp();
        // The about screen replaces the settings content within the same activity, so the toolbar
        // and views are read from it.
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
        // The menu id is used as it stands in the resources.
        shadowOf(activity).clickMenuItem(R.id.openSourceLicenes);

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(OssLicensesMenuActivity.class.getName(), started.getComponent().getClassName());
        // Building the started activity from its intent checks that the title passed with it
        // reaches the action bar.
        OssLicensesMenuActivity licences = Robolectric.buildActivity(OssLicensesMenuActivity.class, started).setup().get();
        assertEquals("Open-source licences", licences.getSupportActionBar().getTitle().toString());
    }
}
