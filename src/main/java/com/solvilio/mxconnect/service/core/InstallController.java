package com.solvilio.mxconnect.service.core;

import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;

import app.log.Log2;

import com.solvilio.mxconnect.R;
import com.solvilio.mxconnect.appconfig.model.AppConfig;
import com.solvilio.mxconnect.appconfig.model.InstallResult;
import com.solvilio.mxconnect.connection.CommandResult;
import com.solvilio.mxconnect.connection.DmccConnection;
import com.solvilio.mxconnect.transfer.ByteArrayTask;
import com.solvilio.mxconnect.transfer.CachedCommand;
import com.solvilio.mxconnect.transfer.ConfigCommandSource;
import com.solvilio.mxconnect.transfer.DownloadFactory;
import com.solvilio.mxconnect.transfer.DownloadNotifier;
import com.solvilio.mxconnect.transfer.DownloadSource;
import com.solvilio.mxconnect.transfer.DownloadTask;
import com.solvilio.mxconnect.transfer.FirmwareDataSource;
import com.solvilio.mxconnect.transfer.NotificationStatus;
import com.solvilio.mxconnect.transfer.Transfer;
import com.solvilio.mxconnect.restrictions.AppConfigSource;
import com.solvilio.mxconnect.util.Md5Utils;
import com.solvilio.mxconnect.util.PayloadParser;
import com.solvilio.mxconnect.util.UriParser;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.ref.WeakReference;

/** Manages the entire update process from start to finish. */
public class InstallController implements Transfer.Listener {
    /**
     * Read by isBusy and cancel. Set only by queryFirmwareVersion, and cleared by notifyFailed and
     * finishFirmwareInstall.
     */
    private volatile boolean busy = false;
    private BatteryMonitor batteryMonitor;
    private DeviceSession deviceSession;
    private DeviceNotifier notifier;
    private Resources resources;
    private AppConfigSource installStateStore;
    private HistoryRecorder installLogger;
    private UriParser uriResolver;
    private DownloadFactory downloadFactory;
    private String firmwareVersion;
    private String deviceSerial;
    /**
     * Held weakly, so a listener that has been collected or never set is simply skipped by the
     * notify methods.
     */
    private WeakReference<Listener> callback;

    private String firmwareUri = null;
    private String newFirmwareVersion = null;

    private String pendingConfig = null;
    private String configChecksum = null;

    private boolean reapplyConfig = false;
    /**
     * Config bytes from fetchConfig that downloadConfig reuses once instead of downloading again.
     */
    private DownloadTask<?> pendingDataSource = null;

    /** Creates a new instance of InstallController. */
    InstallController(Resources resources, UriParser uriResolver,
                      DeviceSession deviceSession, BatteryMonitor batteryMonitor,
                      AppConfigSource installStateStore, HistoryRecorder installLogger,
                      DownloadFactory downloadFactory, DeviceNotifier notifier) {
        this.resources = resources;
        this.uriResolver = uriResolver;
        this.deviceSession = deviceSession;
        this.batteryMonitor = batteryMonitor;
        this.installStateStore = installStateStore;
        this.installLogger = installLogger;
        this.downloadFactory = downloadFactory;
        this.notifier = notifier;
    }

    /**
     * Second query reply. The response goes to onSerialNumberResolved, and an error or a null response
     * ends the session as failed.
     */
    private void onSerialNumberReceived(DmccConnection connection, CommandResult result) {
        if (result.getError() == null && result.getResponse() != null) {
            this.onSerialNumberResolved(result.getResponse());
        } else {
            notifyFailed();
        }
    }

    /**
     * First query reply of the sequence started in queryFirmwareVersion.
     */
    private void onFirmwareVersionReceived(DmccConnection connection, CommandResult result) {
        if (result.getError() == null && result.getResponse() != null) {
            this.onDeviceIdentified(result.getResponse());
        } else {
            notifyFailed();
        }
    }

    /**
     * Also clears busy, so another queryFirmwareVersion can start.
     */
    private void notifyFailed() {
        busy = false;
        Listener callback = getCallback();
        if (callback != null) {
            callback.onFailure();
        }
    }

    private void notifySucceeded() {
        Listener callback = getCallback();
        if (callback != null) {
            callback.onSuccess();
        }
    }

    /**
     * Called from onData once the config download ends, either with data or with an error.
     */
    private void onConfigDataAvailable(
            final Transfer transfer,
            final DownloadSource source,
            final byte[] data,
            final Throwable error
    ) {
        // get data object for checks and logging
        final DownloadTask<?> dataSource = source.getDataSource();

        // If the reader is gone, the step fails before any checksum or battery check.
        if (!deviceSession.isConnected()) {
            failConfig();
            return;
        }

        // Check for download errors
        if (error != null) {
            // Abort
            Log2.debug("CONFIG onDataAvailable error: %s, data source: %s", error.toString(), dataSource.getPayload());
            // Abort first: it cancels notifications, so the status shown below has to come after
            // it or it would be removed.
            abortConfig();
            // Exception not null
            String notificationText;
            // Non-file payloads get download messages. File payloads get a permission message for
            // a SecurityException or a FileNotFoundException that mentions "Permission denied".
            // Any other error shows the file path.
            if (!(dataSource.getPayload() instanceof File)) {
                // Error while downloading from a non-file source
                notificationText = (error instanceof SecurityException) ? this.resources.getString(R.string.notification_config_file_download_error_no_permission) : this.resources.getString(R.string.notification_config_file_download_error);
            } else if (error instanceof SecurityException || (error instanceof FileNotFoundException && error.toString().contains("Permission denied"))) {
                notificationText = this.resources.getString(R.string.notification_config_file_error_no_permission);
            } else {
                // Format status message
                File dataFile = (File)dataSource.getPayload();
                notificationText = this.resources.getString(R.string.notification_config_file_error, dataFile.getPath());
            }
            notifier.showStatus(null, notificationText);
            // Notify failed
            notifyFailed();
        } else {
            // Create checksum
            Log2.debug("CONFIG onDataAvailable data size %d, data source: %s", dataSource.getSize(), dataSource.getPayload());
            // Create MD5 checksum
            String checksum = Md5Utils.md5Hex(data);
            // Kept for applyConfig's isConfigHashNew check and for the completion record in
            // onConfigResponse.
            configChecksum = checksum;
            // Write device record
            installLogger.recordConfigDownloadSucceeded(deviceSerial, firmwareVersion, pendingConfig, checksum);
            // Apply the config at critical battery level
            batteryMonitor.checkCritical(new BatteryMonitor.BatteryCallback() {
                @Override
                public void onLevelChecked(Integer level, int phoneLevel) {
                    abortConfigOnLowBattery(level, phoneLevel);
                }

                @Override
                public void onThresholdMet() {
                    // The transfer is sent only once the critical battery check passes.
                    applyConfig(transfer);
                }
            });
        }
    }

    private void abortConfig() {
        deviceSession.stopTimeout();
        installLogger.recordConfigDownloadFailed(deviceSerial, firmwareVersion, pendingConfig);
        finishInstall(false);
    }

    /**
     * Logs the upload as FAILURE directly; finishInstall then records its own result.
     */
    private void failConfig() {
        installLogger.recordConfigUploadFailed(deviceSerial, firmwareVersion, pendingConfig);
        installLogger.recordUploadResult(installStateStore, InstallResult.FAILURE);
        finishInstall(false);
    }

    private void onConfigResponse(CommandResult result) {
        // Check for DMCC error responses
        if (result.getError() != null) {
            // Abort
            Log2.debug("CONFIG onDmccResponse error: %s", result.getError());
            // Status is shown after failConfig because its cancelNotification would otherwise
            // remove it.
            failConfig();
            // Show a notification indicating the error
            notifier.showStatus(null, this.resources.getString(R.string.notification_config_failed));
        } else {
            // Log a config update completed entry
            Log2.debug("CONFIG onDmccResponse %s", result.getResponse());
            // Saves the applied config on the reader before the step is recorded as complete.
            deviceSession.sendCommand("CONFIG.SAVE");
            installLogger.recordConfigUploadSucceeded(deviceSerial, firmwareVersion, pendingConfig, configChecksum);

            // Cancel any remaining notifications
            this.finishInstall(true);
            notifier.cancelNotification();
        }
    }

    /**
     * The result is SUCCESS when succeeded is true. Otherwise it is FAILURE if a config URI was
     * pending, and UNKNOWN if none was (for example an empty config URI).
     */
    private void finishInstall(boolean succeeded) {
        InstallResult installResult;
        if (succeeded) {
            installResult = InstallResult.SUCCESS;
        } else if (pendingConfig != null && !pendingConfig.isEmpty()) {
            installResult = InstallResult.FAILURE;
        } else {
            installResult = InstallResult.UNKNOWN;
        }
        installLogger.recordUploadResult(installStateStore, installResult);
        // Clears the per-run config state so the next run starts without a stale URI or checksum.
        pendingConfig = null;
        configChecksum = null;

        // Cancel any remaining notifications
        notifier.cancelNotification();
        notifyFailed();
    }

    /**
     * A null value ends the session. Otherwise the result is logged and the flow always moves on
     * to applyAppConfig.
     */
    private void onSerialNumberResolved(String serialNumber) {
        if (serialNumber == null) {
            notifyFailed();
            return;
        }
        deviceSerial = serialNumber;
        // Log a device change event
        String previousSerial = this.installLogger.getLastConnectedDeviceSerial();
        if (previousSerial != null && !serialNumber.equals(previousSerial)) {
            this.installLogger.recordDeviceChangeDetected(serialNumber, firmwareVersion, previousSerial);
            this.installLogger.commitFirmwareStart();
        }
        // Record the connection
        this.installLogger.recordDeviceConnected(serialNumber, firmwareVersion);
        // Check if a firmware install is in progress
        if (installLogger.isFirmwareRequested()) {
            // Firmware update requested, but no upload occurred yet.
            this.completeFirmwareStep(false);
        } else if (installLogger.isInstallPending()) {
            String firmwareUri = this.installLogger.getFirmwareUri();
            // If installLogger reports the version as installed for firmwareVersion, the install
            // success is recorded. Otherwise the failure is only recorded, because
            // completeFirmwareStep(false) does not abort.
            if (this.installLogger.isFirmwareVersionInstalled(firmwareVersion)) {
                this.installLogger.recordFirmwareInstallSucceeded( deviceSerial, firmwareVersion, firmwareUri);
            } else {
                // Log a firmware update complete entry
                this.completeFirmwareStep(false);
            }
        }
        // Begin the app-config installation step.
        applyAppConfig();
    }

    /**
     * Firmware counterpart of onConfigDataAvailable. Every failure path here still continues to
     * the config step.
     */
    private void onFirmwareDataAvailable(
            final Transfer transfer,
            final DownloadSource source,
            final byte[] data,
            final Throwable error
    ) {
        // get data object for checks and logging
        final DownloadTask<?> dataSource = source.getDataSource();

        // completeFirmwareStep(true) finishes the firmware step and continues to the config
        // install.
        if (!deviceSession.isConnected()) {
            completeFirmwareStep(true);
            return;
        }

        // Check for download errors
        if (error != null) {
            // Abort
            Log2.debug("FWUPDATE onDataAvailable error %s", error.toString());
            // Runs before the status below, because abortFirmware cancels notifications.
            abortFirmware();
            // Exception not null
            String notificationText;
            if (!(dataSource.getPayload() instanceof File)) {
                // Error while downloading from a non-file source
                notificationText = (error instanceof SecurityException) ? this.resources.getString(R.string.notification_firmware_file_download_error_no_permission) : this.resources.getString(R.string.notification_firmware_file_download_error);
            } else if (error instanceof SecurityException || (error instanceof FileNotFoundException && error.toString().contains("Permission denied"))) {
                notificationText = this.resources.getString(R.string.notification_firmware_file_error_no_permission);
            } else {
                // Format status message
                File dataFile = (File)dataSource.getPayload();
                notificationText = this.resources.getString(R.string.notification_firmware_file_error, dataFile.getPath());
            }
            notifier.showStatus(null, notificationText);
            // Leave notification up.
        } else {
            Log2.debug("FWUPDATE onDataAvailable %d", dataSource.getSize());
            // Extract payload checksum.
            String checksum = PayloadParser.parse(data);
            newFirmwareVersion = checksum;
            if (checksum == null) {
                // Abort; checksum invalid
                installLogger.recordFirmwareVersionParseFailed(deviceSerial, firmwareVersion, firmwareUri);
                abortFirmware();
                return;
            }

            // Firmware needs only the low battery threshold, while config waits on the critical
            // one.
            installLogger.recordFirmwareDownloadSucceeded(deviceSerial, firmwareVersion, checksum, firmwareUri);

            // Apply the firmware update at low battery level
            batteryMonitor.checkLow(new BatteryMonitor.BatteryCallback() {
                @Override
                public void onLevelChecked(Integer level, int phoneLevel) {
                    abortFirmwareOnLowBattery(level, phoneLevel);
                }

                @Override
                public void onThresholdMet() {
                    upgradeFirmware(transfer);
                }
            });
        }
    }

    /**
     * Records the firmware failure, then continues with the config URI from the current app
     * config.
     */
    private void abortFirmware() {
        deviceSession.stopTimeout();
        installLogger.recordFirmwareDownloadFailed(deviceSerial, firmwareVersion, firmwareUri);
        finishFirmwareInstall(false);
        installConfig(this.installStateStore.readAppConfig().getConfigFileUri());
    }

    private void completeFirmwareStep(boolean aborted) {
        installLogger.recordFirmwareInstallFailed(deviceSerial, firmwareVersion, firmwareUri);
        // With aborted false the step is only logged, and the session keeps going.
        if (aborted) {
            finishFirmwareInstall(false);
            installConfig(this.installStateStore.readAppConfig().getConfigFileUri());
        }
    }

    private void onFirmwareResponse(CommandResult result) {
        // Log a firmware update completed entry
        String responseString = result.getError() == null ? "OK" : "Error: " + result.getError();
        // Logged before branching, with "OK" or the error text, so both outcomes are recorded.
        this.installLogger.recordFirmwareInstallDmccEnded(deviceSerial, firmwareVersion, newFirmwareVersion, firmwareUri, responseString);
        // Check for DMCC error responses
        if (result.getError() != null) {
            // Abort
            Log2.debug("FWUPDATE onDmccResponse error: %s", result.getError().toString());
            this.completeFirmwareStep(true);
            // Show a notification indicating the error
            notifier.showStatus(null, this.resources.getString(R.string.notification_firmware_failed));
        } else {
            Log2.debug("FWUPDATE onDmccResponse %s", result.getResponse());
            this.finishFirmwareInstall(true);
            notifier.cancelNotification();
        }
    }

    /**
     * Same outcome rules as finishInstall, keyed on firmwareUri. This also clears busy.
     */
    private void finishFirmwareInstall(boolean success) {
        InstallResult result;
        if (success) {
            result = InstallResult.SUCCESS;
        } else if (firmwareUri != null && !firmwareUri.isEmpty()) {
            result = InstallResult.FAILURE;
        } else {
            result = InstallResult.UNKNOWN;
        }
        installLogger.recordFirmwareInstallResult(installStateStore, result);
        firmwareUri = null;
        newFirmwareVersion = null;
        busy = false;
        notifier.cancelNotification();
    }

    /**
     * The response stored here is the firmware-version reply.
     */
    private void onDeviceIdentified(String firmwareVersion) {
        if (!deviceSession.isConnected()) {
            this.notifyFailed();
            return;
        }
        this.firmwareVersion = firmwareVersion;
        // get the device serial number
        this.deviceSession.sendQuery("GET DEVICE.SERIAL-NUMBER", (connection, result) -> onSerialNumberReceived(connection, result));
    }

    /**
     * Battery callback path for the config step. It logs the level (-1 when null) and fails the
     * step.
     */
    private void abortConfigOnLowBattery(Integer level, int phoneLevel) {
        // log status
        this.installLogger.recordInsufficientBatteryLevel(this.deviceSerial, this.firmwareVersion, level != null ? level : -1, phoneLevel);
        // abort.
        this.failConfig();
    }

    /**
     * Battery callback path for the firmware step. It logs the level (-1 when null) and aborts to
     * the config step.
     */
    private void abortFirmwareOnLowBattery(Integer level, int phoneLevel) {
        // log status
        this.installLogger.recordInsufficientBatteryLevel(this.deviceSerial, this.firmwareVersion, level != null ? level : -1, phoneLevel);
        // abort.
        this.completeFirmwareStep(true);
    }

    /**
     * Checks if the firmware has already been upgraded or is the same version that's currently
     * running on the device. If so it clears the version uri, otherwise it begins the firmware
     * upgrade.
     */
    private void installFirmware(String firmwareUri) {
        // Check for empty firmware string
        if (firmwareUri != null && !firmwareUri.isEmpty()) {
            boolean newVersionInstalled = this.installLogger.isInstallSucceeded(firmwareUri, deviceSerial, firmwareVersion);
            // Firmware is downloaded only if it is neither recorded as installed for this device
            // nor already tried the maximum number of times.
            boolean versionChanged = !newVersionInstalled && !this.installLogger.hasReachedMaxTries(firmwareUri);
            if (versionChanged) {
                // Set the firmware flow in motion.
                this.firmwareUri = firmwareUri;
                Uri uri = this.uriResolver.parseUri(firmwareUri);
                batteryMonitor.checkLow(new BatteryMonitor.BatteryCallback() {
                    @Override
                    public void onLevelChecked(Integer level, int phoneLevel) {
                        abortFirmwareOnLowBattery(level, phoneLevel);
                    }

                    @Override
                    public void onThresholdMet() {
                        downloadFirmware(uri);
                    }
                });
            } else {
                // Clear the firmware URI and proceed to the config step.
                this.finishFirmwareInstall(newVersionInstalled);
                // On the skip path, the result is SUCCESS only when the install was already
                // recorded. Otherwise it is FAILURE or UNKNOWN, depending on firmwareUri.
                this.installConfig(this.installStateStore.readAppConfig().getConfigFileUri());
            }
        } else {
            // No firmware update requested. Proceed to the config step.
            this.installLogger.clearFirmwareUri();
            // firmwareUri is normally null here, so the result recorded is UNKNOWN.
            this.finishFirmwareInstall(false);
            this.installConfig(this.installStateStore.readAppConfig().getConfigFileUri());
        }
    }

    private void installConfig(String configUri) {
        // Check for empty config string
        if (configUri != null && !configUri.isEmpty()) {
            // Set before the battery check, so failConfig and finishInstall record the URI.
            pendingConfig = configUri;
            Uri uri = this.uriResolver.parseUri(configUri);
            batteryMonitor.checkCritical(new BatteryMonitor.BatteryCallback() {
                @Override
                public void onLevelChecked(Integer level, int phoneLevel) {
                    abortConfigOnLowBattery(level, phoneLevel);
                }

                @Override
                public void onThresholdMet() {
                    downloadConfig(uri);
                }
            });
        } else {
            // No config update requested. Proceed to the finish step.
            this.finishInstall(false);
        }
    }

    private void applyAppConfig() {
        // Read and apply the app config form.
        AppConfig appConfig = this.installStateStore.readAppConfig();
        // When set, applyConfig sends the config even if its checksum has already been seen.
        reapplyConfig = appConfig.isAlwaysApplyConfig();
        if (this.installLogger.isConfigChanged(appConfig)) {
            this.installLogger.recordAppConfig(this.deviceSerial, this.firmwareVersion, appConfig);
        }
        this.installFirmware(appConfig.getFirmwareFileUri());
    }

    private void upgradeFirmware(Transfer transfer) {
        installLogger.recordFirmwareInstallDmccStarted(deviceSerial, firmwareVersion, newFirmwareVersion, firmwareUri);
        // Flash firmware
        transfer.send(this.deviceSession.getDevice());
        // Remove notification
        notifier.cancelNotification();
        // Show progress notification
        notifier.showUpdateWithProgress(null, resources.getString(R.string.notification_upgrading_firmware), 0, true);
    }

    /**
     * Sends when forced or when the checksum is new. Otherwise the config counts as applied.
     */
    private void applyConfig(Transfer transfer) {
        if (reapplyConfig || this.installLogger.isConfigHashNew(configChecksum)) {
            installLogger.recordConfigUploadDmccStarted(deviceSerial, firmwareVersion, pendingConfig);
            // Flash config
            transfer.send(this.deviceSession.getDevice());
            // Remove notification
            notifier.cancelNotification();
            // Show progress notification
            notifier.showUpdateWithProgress(null, resources.getString(R.string.notification_applying_config), 0, true);
        } else {
            // Skip the update process for this reader as it has already been updated.
            this.finishInstall(true);
        }
    }

    /**
     * Pre-check used by start. It notifies the listener only when an update looks due and the
     * battery passes isCritical.
     */
    private void fetchConfig(AppConfig appConfig) {
        if (appConfig.isAlwaysApplyConfig()) {
            if(this.batteryMonitor.isCritical()) {
                this.notifySucceeded();
            }
        } else {
            String configUri = appConfig.getConfigFileUri();
            Uri uri = this.uriResolver.parseUri(configUri);
            // Set the config flow in motion
            try {
                DownloadTask<?> dataSource = this.downloadFactory.createDownload(uri);
                if (dataSource != null) {
                    dataSource.execute(new DownloadTask.Callback() {
                        @Override
                        public void onSuccess(byte[] data) {
                            String checksum = Md5Utils.md5Hex(data);
                            // The downloaded bytes are cached only when they are new and the
                            // battery allows it. Download errors are only printed.
                            if (installLogger.isConfigHashNew(checksum)) {
                                if(batteryMonitor.isCritical()) {
                                    pendingDataSource = new ByteArrayTask(data);
                                    notifySucceeded();
                                }
                            }
                        }

                        @Override
                        public void onError(Throwable t) {
                            t.printStackTrace();
                        }
                    });
                }
            } catch (IOException e) {
                e.printStackTrace();
                this.notifySucceeded();
            }
        }
    }

    private void downloadConfig(Uri uri) {
        // Set timeout timer
        this.deviceSession.resetTimeout();
        // Enable configuration upload
        try {
            // Uses the cached bytes from fetchConfig if present; otherwise it opens the URI.
            DownloadSource dataSource = new ConfigCommandSource(this.pendingDataSource != null ? this.pendingDataSource : this.downloadFactory.createDownload(uri));
            // Cleared right away, so the cached bytes are used at most once.
            this.pendingDataSource = null;
            Transfer.Builder builder = new Transfer.Builder(dataSource);
            // Set completion handler
            builder.setListener(this);
            CachedCommand cachedCommand = builder.buildCached();
            // The progress listener is attached before fetchData, so progress is reported from the
            // first byte.
            cachedCommand.getDataSource().getDataSource().setProgressListener((task, size, total) -> onConfigDownloadProgress(task, size, total));
            cachedCommand.fetchData();
        } catch (IOException e) {
            this.abortConfig();
        }
    }

    private void downloadFirmware(Uri uri) {
        // Set timeout timer
        this.deviceSession.resetTimeout();
        // Enable firmware upload
        try {
            DownloadSource dataSource = new FirmwareDataSource(this.downloadFactory.createDownload(uri));
            Transfer.Builder builder = new Transfer.Builder(dataSource);
            // Set completion handler
            builder.setListener(this);
            // Long timeout for the firmware transfer
            builder.setTimeoutMs(60000);
            // The transfer timeout is 60000 ms, which is 60 s.
            CachedCommand cachedCommand = builder.buildCached();
            cachedCommand.getDataSource().getDataSource().setProgressListener((task, size, total) -> onFirmwareDownloadProgress(task, size, total));
            cachedCommand.fetchData();
        } catch (IOException e) {
            this.abortFirmware();
        }
    }

    private Listener getCallback() {
        return callback != null ? callback.get() : null;
    }

    /**
     * All three must hold: the logger wants an update, the battery passes isLow, and the firmware
     * URI has not reached its maximum tries.
     */
    private boolean needsConfigUpdate(AppConfig cachedConfig) {
        return this.installLogger.isConfigUpdateNeeded(cachedConfig)
                && this.batteryMonitor.isLow()
                && !this.installLogger.hasReachedMaxTries(cachedConfig.getFirmwareFileUri());
    }

    private void onConfigDownloadProgress(DownloadTask<?> task, long size, long total) {
        NotificationStatus status = DownloadNotifier.progressStatus(this.resources.getString(R.string.notification_downloading_config), size, total);
        this.notifier.showProgress(status.getTitle(), status.getProgress().getValue(), status.getProgress().isIndeterminate());
    }

    private void onFirmwareDownloadProgress(DownloadTask<?> task, long size, long total) {
        NotificationStatus status = DownloadNotifier.progressStatus(this.resources.getString(R.string.notification_downloading_firmware), size, total);
        this.notifier.showProgress(status.getTitle(), status.getProgress().getValue(), status.getProgress().isIndeterminate());
    }

    /** Passes the intent on to the app config source. */
    public void handleIntent(Intent intent) {
        installStateStore.handleChange(intent);
    }

    /** Stops any in-progress updates. */
    public void cancel() {
        // Record done
        installLogger.recordDeviceDisconnected(deviceSerial, firmwareVersion);
        // The completion record is always written. Only an active session is reported as failed.
        if (busy) {
            notifyFailed();
        }
    }

    /** Resets any persisted state to "unknown". */
    public void reset() {
        installLogger.recordFirmwareInstallResult(installStateStore, InstallResult.UNKNOWN);
        installLogger.recordUploadResult(installStateStore, InstallResult.UNKNOWN);
    }

    /** Sets the listener that is notified of the update outcome. */
    public void setCallback(Listener callback) {
        this.callback = new WeakReference<>(callback);
    }

    /**
     * Starts an asynchronous firmware version check. Must be able to connect before calling this.
     */
    public void queryFirmwareVersion() {
        // Ignored while disconnected or while a session is running. This starts the query chain
        // firmware version, then serial number, then onSerialNumberResolved.
        if(deviceSession.isConnected() && !busy) {
            busy = true;
            // get the firmware version
            deviceSession.sendQuery("GET DEVICE.FIRMWARE-VER", (connection, result) -> onFirmwareVersionReceived(connection, result));
        }
    }

    @Override
    public void onData(Transfer transfer, DownloadSource source, byte[] data, Throwable t) {
        // The download ended, so the timeout set in downloadConfig or downloadFirmware is stopped.
        // Sources of any other type are ignored.
        this.deviceSession.stopTimeout();
        if (source instanceof FirmwareDataSource) {
            onFirmwareDataAvailable(transfer, source, data, t);
        } else if (source instanceof ConfigCommandSource) {
            onConfigDataAvailable(transfer, source, data, t);
        }
    }

    @Override
    public void onResponse(Transfer transfer, DownloadSource source, CommandResult result) {
        if (source instanceof FirmwareDataSource) {
            onFirmwareResponse(result);
        } else if (source instanceof ConfigCommandSource) {
            onConfigResponse(result);
        }
    }

    /**
     * No cancelNotification here, so the disconnect status stays visible.
     */
    @Override
    public void onDisconnected(Transfer transfer, DownloadSource source) {
        // Reader disconnected before the update was complete.
        notifier.showStatus(null, resources.getString(R.string.notification_reader_disconnected));
        // Leave notification up.
        notifyFailed();
    }

    /**
     * Checks whether the reader needs an update and notifies the listener if so.
     */
    public void start() {
        // Drops bytes cached by an earlier run before fetchConfig can cache new ones.
        pendingDataSource = null;
        AppConfig cachedConfig = installStateStore.readAppConfig();
        if (needsConfigUpdate(cachedConfig)) {
            this.notifySucceeded();
        } else {
            this.fetchConfig(cachedConfig);
        }
    }

    public String getInstalledVersion() {
        return installStateStore.getChangeAction();
    }

    /** Returns true if there's an ongoing session. */
    public boolean isBusy() {
        return busy;
    }

    public interface Listener {
        void onSuccess();
        void onFailure();
    }
}
