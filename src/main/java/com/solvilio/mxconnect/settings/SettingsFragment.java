/*
 * Shows the connected device's details, the firmware and configuration update status, and a
 * storage-permission checkbox on one preference screen. The host must implement SettingsView.
 * Device events are pushed in from outside through onConnected, onDisconnected,
 * onDeviceInfoReceived and setBatteryLevel, and these fill or clear the device rows. Update status
 * is read from dataReader on a single worker thread and posted back to the main thread. That read
 * is repeated on resume, on connect and whenever the config-change broadcast arrives. The
 * broadcast receiver lives only between onResume and onPause, and the preference fields must be
 * looked up in onCreatePreferences before any of the public setters run.
 */
package com.solvilio.mxconnect.settings;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.core.content.ContextCompat;
import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;

import com.solvilio.mxconnect.BasePreferenceFragment;
import com.solvilio.mxconnect.MXConnectApplication;
import com.solvilio.mxconnect.R;
import com.solvilio.mxconnect.appconfig.model.AppConfigUpdateResult;
import com.solvilio.mxconnect.appconfig.model.InstallResult;
import com.solvilio.mxconnect.provider.BaseDataReader;
import com.solvilio.mxconnect.restrictions.AppConfigSource;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SettingsFragment extends BasePreferenceFragment<SettingsFragment.SettingsView> {

    public static final String TAG = SettingsFragment.class.getCanonicalName();
    /**
     * Tags the storage permission request so that onRequestPermissionsResult reacts only to its
     * own result.
     */
    private static final int REQUEST_CODE_STORAGE_PERMISSION = 1023;

    /**
     * Package-private so SettingsFragmentInjector can assign them; onAttach requests injection
     * before any later lifecycle method reads them.
     */
    BaseDataReader dataReader;
    AppConfigSource configSource;

    private Preference connectionStatePreference;
    private Preference deviceTypePreference;
    private Preference deviceNamePreference;
    private Preference firmwareVersionPreference;
    private Preference macAddressPreference;
    private Preference serialNumberPreference;
    private Preference batteryLevelPreference;
    private Preference firmwareUpdatePreference;
    private Preference configurationUpdatePreference;
    private Preference updateLogPreference;
    private CheckBoxPreference storagePermissionPreference;

    private UpdateBroadcastReceiver updateReceiver;
    /**
     * One worker thread, so queued status reads run one at a time, in the order they were
     * requested.
     */
    private final ExecutorService backgroundExecutor = Executors.newSingleThreadExecutor();
    /**
     * Posts worker results back to the main thread, where the preference rows are updated.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static SettingsFragment newInstance() {
        return new SettingsFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Fails fast when the host does not implement SettingsView, instead of failing later when
        // host methods are called.
        if(context instanceof SettingsFragment.SettingsView) {
            MXConnectApplication.getGraph().injectSettings(this);
        } else {
            throw new RuntimeException(context.getClass() + " must implement " + SettingsFragment.SettingsView.class);
        }
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.settings_preference, rootKey);
        storagePermissionPreference = findPreference(getString(R.string.key_storage_permission));
        // Shows the box checked only when both read and write storage permissions are already
        // granted; if either is missing, the row stays clickable.
        if (ContextCompat.checkSelfPermission(getContext(), READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(getContext(), WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            setPermissionGranted();
        } else {
            setPermissionDenied();
        }
        storagePermissionPreference.setOnPreferenceClickListener(this::onStoragePermissionClick);
        connectionStatePreference = findPreference(getString(R.string.key_connection_state));
        deviceTypePreference = findPreference(getString(R.string.key_device_type));
        deviceNamePreference = findPreference(getString(R.string.key_device_name));
        firmwareVersionPreference = findPreference(getString(R.string.key_firmware_version));
        macAddressPreference = findPreference(getString(R.string.key_mac_address));
        serialNumberPreference = findPreference(getString(R.string.key_serial_number));
        batteryLevelPreference = findPreference(getString(R.string.key_battery_level));
        firmwareUpdatePreference = findPreference(getString(R.string.key_firmware_update));
        configurationUpdatePreference = findPreference(getString(R.string.key_configuration_update));
        updateLogPreference = findPreference(getString(R.string.key_update_log));
        updateLogPreference.setOnPreferenceClickListener(this::onUpdateLogClick);
        // A fresh screen starts disconnected, with every device row hidden until values arrive.
        connectionStatePreference.setSummary(getString(R.string.connection_state_disconnected));
        resetDeviceInfo();
    }

    @Override
    public void onPause() {
        // Unregisters before calling super, while getContext() may still return the context the receiver
        // was registered with.
        unregisterUpdateReceiver();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The host may be absent, so the title and navigation calls are skipped rather than
        // risking a null dereference.
        if(host != null) {
            host.setTitle(getString(R.string.app_name));
            host.setNavigationEnabled(false);
        }

        // Registers before refreshing, so changes broadcast while the screen was paused are still
        // picked up by the refresh that follows.
        registerUpdateReceiver();
        refreshUpdateStatus();
    }

    @Override
    public void onDestroy() {
        // The worker thread ends once the checks already queued are done.
        backgroundExecutor.shutdown();
        super.onDestroy();
    }

    public void setBatteryLevel(int batteryLevel) {
        // No clamping or checks are applied; for example, 85 becomes "85%", and the row is shown
        // even if it was hidden by resetDeviceInfo.
        String batteryLevelText = batteryLevel + "%";
        batteryLevelPreference.setSummary(batteryLevelText);
        batteryLevelPreference.setVisible(true);
    }

    public void onConnected() {
        connectionStatePreference.setSummary(getString(R.string.connection_state_connected));
        // A new connection may change the stored update results, so the status rows are read
        // again.
        refreshUpdateStatus();
    }

    public void onDisconnected() {
        connectionStatePreference.setSummary(getString(R.string.connection_state_disconnected));
        resetDeviceInfo();
    }

    public void onDeviceInfoReceived(String key, String value) {
        // Keys must match these command strings exactly; any other key is ignored without changing
        // a row.
        switch (key) {
            case "GET DEVICE.TYPE":
                setDeviceInfoValue(deviceTypePreference, value);
                break;
            case "GET DEVICE.NAME":
                setDeviceInfoValue(deviceNamePreference, value);
                break;
            case "GET DEVICE.FIRMWARE-VER":
                setDeviceInfoValue(firmwareVersionPreference, value);
                break;
            case "GET DEVICE.MAC-ADDRESS":
                setDeviceInfoValue(macAddressPreference, value);
                break;
            case "GET DEVICE.SERIAL-NUMBER":
                setDeviceInfoValue(serialNumberPreference, value);
                break;
            default:
        }
    }

    private void setDeviceInfoValue(Preference preference, String value) {
        // Empty or null values are dropped, so a row keeps its previous value and visibility.
        // Calls made while detached from a context are also ignored.
        if ((getContext() == null) || (preference == null) || (value == null) || (value.isEmpty())) {
            return;
        }

        // The row is written only when the value differs from preference.getSummary().
        if (!value.contentEquals(preference.getSummary())) {
            preference.setSummary(value);
        }

        // A row becomes visible the first time it receives a valid value.
        if (!preference.isVisible()) {
            preference.setVisible(true);
        }
    }

    private void resetDeviceInfo() {
        // Each device row gets a single-space summary and is hidden, so stale values from the last
        // device never show after a disconnect.
        deviceTypePreference.setSummary(" ");
        deviceTypePreference.setVisible(false);
        deviceNamePreference.setSummary(" ");
        deviceNamePreference.setVisible(false);
        firmwareVersionPreference.setSummary(" ");
        firmwareVersionPreference.setVisible(false);
        macAddressPreference.setSummary(" ");
        macAddressPreference.setVisible(false);
        serialNumberPreference.setSummary(" ");
        serialNumberPreference.setVisible(false);
        batteryLevelPreference.setSummary(" ");
        batteryLevelPreference.setVisible(false);

        // Clears the success or failure marks, because they described the previous connection.
        firmwareUpdatePreference.setIcon(null);
        configurationUpdatePreference.setIcon(null);
    }

    private void registerUpdateReceiver() {
        Context context = getContext();
        if (context != null) {
            // A new receiver is created on each resume, listening only for the action reported by
            // configSource.
            updateReceiver = new UpdateBroadcastReceiver();
            IntentFilter intentFilter = new IntentFilter(configSource.getChangeAction());
            context.registerReceiver(updateReceiver, intentFilter);
        }
    }

    private void unregisterUpdateReceiver() {
        Context context = getContext();

        // Skips the call when no receiver is registered, so repeated pauses never unregister
        // twice.
        if (updateReceiver != null) {
            if (context != null) {
                context.unregisterReceiver(updateReceiver);
            }

            // Cleared even when there is no context, so the next resume always starts by
            // registering a new receiver.
            updateReceiver = null;
        }
    }

    private void refreshUpdateStatus() {
        // Called from onResume, onConnected and the broadcast receiver. The read itself happens
        // off the main thread.
        backgroundExecutor.execute(SettingsFragment.this::fetchUpdateInfo);
    }

    private void fetchUpdateInfo() {
        // Runs on the worker thread, and the result may be null.
        AppConfigUpdateResult result = dataReader.getAppConfigUpdateResult();

        // The result is captured in the lambda and handed to the main thread for display.
        mainHandler.post(() -> onUpdateResult(result));
    }

    private void onUpdateResult(AppConfigUpdateResult result) {
        showUpdateStatus(result);
    }

    private void showUpdateStatus(AppConfigUpdateResult result) {
        // A posted result can arrive after getContext() has become null. It is then dropped.
        if (getContext() == null) {
            return;
        }

        String firmwareFileUri = null;
        String configurationFileUri = null;
        // The title is rebuilt from the base string on every call, so the always-apply suffix is
        // added at most once.
        String configurationTitle = getResources().getString(R.string.configuration_update);

        // A stored result supplies both URIs and the always-apply flag. If it has no app config,
        // both URIs stay null and both rows are cleared.
        if (result != null) {
            if (result.getAppConfig() != null) {
                firmwareFileUri = result.getAppConfig().getFirmwareFileUri();
            }

            if (result.getAppConfig() != null) {
                configurationFileUri = result.getAppConfig().getConfigFileUri();
            }

            if (result.getAppConfig() != null && result.getAppConfig().isAlwaysApplyConfig()) {
                configurationTitle += " " + getResources().getString(R.string.always_apply_update);
            }
        } else {
            firmwareFileUri = configSource.readAppConfig().getFirmwareFileUri();
            configurationFileUri = configSource.readAppConfig().getConfigFileUri();

            if (configSource.readAppConfig().isAlwaysApplyConfig()) {
                configurationTitle += " " + getResources().getString(R.string.always_apply_update);
            }
        }

        // A missing URI is shown as an empty summary.
        firmwareUpdatePreference.setSummary((firmwareFileUri != null) ? firmwareFileUri : "");
        InstallResult installResult = InstallResult.UNKNOWN;

        // The stored install result is shown only when a firmware URI exists; for example, an
        // empty URI with a SUCCESS result still shows no icon.
        if ((result != null) && (firmwareFileUri != null ) && !firmwareFileUri.isEmpty()) {
            installResult = result.getFirmwareInstallResult();
        }
        setResultIcon(firmwareUpdatePreference, installResult);

        configurationUpdatePreference.setTitle(configurationTitle);
        configurationUpdatePreference.setSummary((configurationFileUri != null) ? configurationFileUri : "");
        installResult = InstallResult.UNKNOWN;

        // Same rule as for firmware: an upload result counts only when a configuration URI is
        // present.
        if ((result != null) && (configurationFileUri != null) && !configurationFileUri.isEmpty()) {
            installResult = result.getConfigUploadResult();
        }
        setResultIcon(configurationUpdatePreference, installResult);
    }

    private void setResultIcon(Preference preference, InstallResult value) {
        // SUCCESS shows a check mark and FAILURE a red cross; UNKNOWN or any other value removes
        // the icon.
        switch (value) {
            case SUCCESS:
                preference.setIcon(ContextCompat.getDrawable(getContext(), R.drawable.ic_check_mark));
                break;
            case FAILURE:
                preference.setIcon(ContextCompat.getDrawable(getContext(), R.drawable.ic_red_cross));
                break;
            default:
                preference.setIcon(null);
                break;
        }
    }

    /**
     * Reacts to the configSource change action by rereading the update status.
     */
    private class UpdateBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            refreshUpdateStatus();
        }
    }

    private boolean onUpdateLogClick(Preference preference) {
        if(host != null) {
            host.showUpdateLog();
        }

        // Returning true marks the click as handled, even when there is no host to show the log.
        return true;
    }

    private boolean onStoragePermissionClick(Preference preference) {
        // The checkbox may already have toggled itself on click; it is reset so it shows checked
        // only after onRequestPermissionsResult confirms the grant.
        storagePermissionPreference.setChecked(false);
        requestPermissions(
                new String[]{READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE},
                REQUEST_CODE_STORAGE_PERMISSION);

        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_CODE_STORAGE_PERMISSION) {
            // Only the first result, the read permission, is checked. An empty array, as from a
            // cancelled dialog, counts as denied.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setPermissionGranted();
            } else {
                setPermissionDenied();
            }
        }
    }

    private void setPermissionGranted() {
        storagePermissionPreference.setChecked(true);
        // Once granted, the row is disabled, so it cannot start another request.
        storagePermissionPreference.setEnabled(false);
    }

    private void setPermissionDenied() {
        storagePermissionPreference.setChecked(false);
        // Stays enabled, so the user can tap it again to repeat the request.
        storagePermissionPreference.setEnabled(true);
    }

    /**
     * Represents the contract for the host of the SettingsFragment.
     */
    public interface SettingsView {

        /**
         * Sets the title of this view.
         */
        void setTitle(String title);

        /**
         * Enables or disables navigation on the host view.
         */
        void setNavigationEnabled(boolean enabled);

        /**
         * Shows the app update log.
         */
        void showUpdateLog();
    }
}
