/*
 * Records connection, config and firmware history, and answers questions about firmware and config
 * state. Reads come from a BaseDataReader view of the stored HistoryModel. Writes build a whole
 * new HistoryModel and hand it to a HistoryStore; ContentHistoryStore serialises it to JSON and
 * inserts it through a ContentResolver. Each record method creates a typed HistoryEvent stamped by
 * createEventBase and passes it to appendEvent, which copies the current model, updates the
 * tracked field matching the event type, appends the event and saves. The last started, DMCC ended
 * and result firmware events drive the pending, requested and success checks, and the commit and
 * clear methods reset them.
 */
package com.solvilio.mxconnect.service.core;

import android.content.ContentResolver;
import android.content.ContentValues;

import com.solvilio.mxconnect.MXConnectApplication;
import com.solvilio.mxconnect.appconfig.model.AppConfig;
import com.solvilio.mxconnect.appconfig.model.AppConfigUpdateResult;
import com.solvilio.mxconnect.appconfig.model.InstallResult;
import com.solvilio.mxconnect.history.model.HistoryEvent;
import com.solvilio.mxconnect.history.model.HistoryEventType;
import com.solvilio.mxconnect.history.model.HistoryModel;
import com.solvilio.mxconnect.history.model.UpdateTry;
import com.solvilio.mxconnect.provider.BaseDataReader;
import com.solvilio.mxconnect.restrictions.AppConfigSource;
import com.google.gson.Gson;

import org.threeten.bp.ZonedDateTime;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class HistoryRecorder {
    private Gson gson;
    /**
     * The read side: every query and every rebuilt model starts from what this reader currently
     * returns.
     */
    private BaseDataReader historyState;
    /**
     * The write side: it receives complete models and complete update results, never partial
     * changes.
     */
    private HistoryStore historyStore;
    HistoryRecorder(Gson gson, BaseDataReader historyState, HistoryStore historyStore)
    {
        this.gson = gson;
        this.historyState = historyState;
        this.historyStore = historyStore;
    }

    /**
     * True only when both the firmware install started and ended events exist.
     */
    private boolean hasFirmwareEvents()
    {
        return historyState.getLastFirmwareInstallStartedEvent() != null && historyState.getLastFirmwareInstallEndedEvent() != null;
    }

    /**
     * Success means the ended event's DMCC result is exactly "OK"; a null reader gives false.
     */
    private boolean isFirmwareInstallOk(BaseDataReader history) {
        if (history == null)
            return false;

        HistoryEvent lastEvent = history.getLastFirmwareInstallEndedEvent();

        final String FIRMWARE_INSTALL_DMCC_RESULT = "firmware_install_dmcc_result";
        String dmccResult = null;
        // Every caller here passes historyState, so hasFirmwareEvents guarantees lastEvent is
        // non-null before its info is read.
        if (hasFirmwareEvents() && lastEvent.getAdditionalInfo() != null)
        {
            dmccResult = lastEvent.getAdditionalInfo().get(FIRMWARE_INSTALL_DMCC_RESULT);
        }

        // A missing info map or key leaves dmccResult null, which is not "OK".
        return "OK".equals(dmccResult);
    }

    private void saveModel(boolean clearUpdateTry, boolean clearHash)
    {
        // With no stored model, nothing is saved.
        HistoryModel model = historyState.getHistoryModel();
        if (model != null)
        {
            // clearUpdateTry true drops the update try; clearHash true drops the config hash. The
            // firmware start, end and result events are always reset to null.
            HistoryModel updatedModel = new HistoryModel(model.getLastConnectedDeviceSerial(), model.getLastReceivedAppConfig(), clearHash ? null : model.getHashOfLastAppliedConfig(), clearUpdateTry ? null : model.getFirmwareUpdateTries(), null, null, null, buildHistoryList(model));

            // The event list is rebuilt through buildHistoryList, so this save also re-sorts and
            // caps it.
            historyStore.saveHistory(updatedModel);
        }
    }

    private static boolean sameFirmwareUri(HistoryEvent event1, HistoryEvent event2)
    {
        final String FIRMWARE_URI = "firmware_uri";

        String uri1 = (event1.getAdditionalInfo() != null) ? event1.getAdditionalInfo().get(FIRMWARE_URI) : null;
        String uri2 = (event2.getAdditionalInfo() != null) ? event2.getAdditionalInfo().get(FIRMWARE_URI) : null;

        // Both URIs must be present and equal; two events without a URI do not match.
        return uri1 != null && uri1.equals(uri2);
    }

    private List<HistoryEvent> buildHistoryList(HistoryModel model)
    {
        List<HistoryEvent> history = null;
        // With no model, the list starts empty, so the first event begins a fresh history.
        if (model == null)
            history = new ArrayList<>();
        else
            history = new ArrayList<>(model.getHistoryEvents());

        // Sorts a copy in the reverse of HistoryEvent's natural order, leaving the model's own
        // list untouched.
        Collections.sort(history, Collections.reverseOrder());

        //Cap history to fewer than 1000 entries
        final int historyCap = 1000;
        // Worked example: 1200 stored events are cut to the first 999 after sorting, and
        // appendEvent's add then brings the total to 1000.
        if (history.size() >= historyCap)
            history = history.subList(0, historyCap - 1);

        return history;
    }

    public String getFirmwareUri() {
        final String FIRMWARE_URI = "firmware_uri";

        HistoryEvent history = historyState.getLastFirmwareInstallStartedEvent();
        // The URI comes from the last started event, so it is null once the firmware events have
        // been cleared.
        return (history != null && history.getAdditionalInfo() != null) ? history.getAdditionalInfo().get(FIRMWARE_URI) : null;
    }

    public boolean hasReachedMaxTries(String firmwareUri)
    {
        return historyState.hasReachedMaxTries(firmwareUri);
    }

    public boolean isConfigChanged(AppConfig appConfig)
    {
        // If new config is null, but prev isn't
        if (appConfig == null && historyState.getAppConfig() != null)
            return true;

        // Both null gives false, a null new config with a stored one gives true, and otherwise
        // AppConfig.equals decides.
        return appConfig != null && !appConfig.equals(historyState.getAppConfig());
    }

    /**
     * Example: a stored hash "abc" with "abc" gives false and with "abd" gives true; a stored null
     * with any non-null hash gives true.
     */
    public boolean isConfigHashNew(String configHash)
    {
        // A null hash, or no reader, never counts as a new hash.
        return historyState != null && configHash != null && !configHash.equals(historyState.getHashOfLastAppliedConfig());
    }

    /**
     * Needs non-null arguments, both firmware events, a result event, a matching device serial, a
     * matching URI and firmware version, and a DMCC result of "OK".
     */
    public boolean isInstallSucceeded(String firmwareUri, String deviceSerial, String firmwareVersion)
    {
        if (historyState == null)
            return false;

        if (firmwareUri == null || deviceSerial == null || firmwareVersion == null || !hasFirmwareEvents())
            return false;

        final String FIRMWARE_URI = "firmware_uri";

        // The result event supplies the URI and version to match, while success itself is judged
        // from the ended event's DMCC result.
        HistoryEvent event = historyState.getLastFirmwareInstallResultEvent();
        if (event == null)
            return false;

        // The serial is compared with the model's last connected device, which only
        // DEVICE_CONNECTED events set.
        boolean matchesDeviceSerial = deviceSerial.equals(historyState.getLastConnectedDeviceSerial());

        boolean matchUri = false;
        if (event.getAdditionalInfo() != null)
        {
            // The URI comes from the result event's info and the version from the event's own
            // firmware version field; without an info map, both count as unmatched.
            matchUri = firmwareUri.equals(event.getAdditionalInfo().get(FIRMWARE_URI)) && firmwareVersion.equals(event.getFirmwareVersion());
        }

        return matchesDeviceSerial && isFirmwareInstallOk(historyState) && matchUri;
    }

    /**
     * Both firmware events exist but no result event yet.
     */
    public boolean isInstallPending() {
        return hasFirmwareEvents() && historyState.getLastFirmwareInstallResultEvent() == null;
    }

    /**
     * A started event exists but no ended event yet.
     */
    public boolean isFirmwareRequested()
    {
        return historyState.getLastFirmwareInstallStartedEvent() != null && historyState.getLastFirmwareInstallEndedEvent() == null;
    }

    public boolean isConfigUpdateNeeded(AppConfig config)
    {
        // Only a changed config can need an update, and then only when its firmware URI differs.
        if (!isConfigChanged(config))
            return false;

        AppConfig prevConfig = historyState.getAppConfig();

        // Example: the old and new configs differ but carry the same firmware URI, which gives
        // false; a stored URI with a null new one gives true.
        String prevUrl = prevConfig != null ? prevConfig.getFirmwareFileUri() : null;
        String newUrl = config != null ? config.getFirmwareFileUri() : null;

        // If no new URL, but old url isn't null, update
        return (newUrl == null && prevUrl != null ||
                newUrl != null && !newUrl.equals(prevUrl));
    }

    public boolean isFirmwareVersionInstalled(String firmwareVersion)
    {
        if (historyState == null)
            return false;

        boolean versionInstalled = false;
        // Needs a target version and both firmware events; otherwise the result stays false.
        if (firmwareVersion != null && hasFirmwareEvents())
        {
            HistoryEvent history = historyState.getLastFirmwareInstallStartedEvent();
            HistoryEvent lastEvent = historyState.getLastFirmwareInstallEndedEvent();

            // Version installed if the target version is the new firmware version of the last event, both events share the firmware URI and the install succeeded
            final String NEW_FIRMWARE_VERSION = "new_firmware_version";
            String newFirmwareVersion = lastEvent.getAdditionalInfo() != null ? lastEvent.getAdditionalInfo().get(NEW_FIRMWARE_VERSION) : null;
            versionInstalled = firmwareVersion.equals(newFirmwareVersion) && sameFirmwareUri(history, lastEvent) && isFirmwareInstallOk(historyState);
        }

        return versionInstalled;
    }

    public void recordUploadResult(AppConfigSource appConfigSource, InstallResult configInstall)
    {
        AppConfigUpdateResult prevResult = historyState.getAppConfigUpdateResult();

        // The firmware half is carried over from the stored result, or set to UNKNOWN when none
        // exists, so saving a config outcome keeps the firmware outcome.
        InstallResult firmwareInstall = prevResult != null ? prevResult.getFirmwareInstallResult() : InstallResult.UNKNOWN;

        // The config is read again from the source at save time, not passed in.
        AppConfigUpdateResult updateResult = new AppConfigUpdateResult(appConfigSource.readAppConfig(), firmwareInstall, configInstall);

        historyStore.saveUpdateResult(updateResult);
    }

    public void recordFirmwareInstallResult(AppConfigSource appConfigSource, InstallResult firmwareInstall)
    {
        AppConfigUpdateResult prevResult = historyState.getAppConfigUpdateResult();

        // The config half is carried over in the same way, so saving a firmware outcome keeps the
        // config outcome.
        InstallResult configInstall = prevResult != null ? prevResult.getConfigUploadResult() : InstallResult.UNKNOWN;

        AppConfigUpdateResult updateResult = new AppConfigUpdateResult(appConfigSource.readAppConfig(), firmwareInstall, configInstall);

        historyStore.saveUpdateResult(updateResult);
    }

    public void recordAppConfig(String deviceSerial, String firmwareVersion, AppConfig config) {
        // The config travels as JSON; appendEvent parses it back from the event's
        // app_configuration info to set the model's last received config.
        HistoryEvent event = HistoryEvent.appConfigReceivedEvent(createEventBase(), deviceSerial, firmwareVersion, gson.toJson(config));
        appendEvent(event);
    }

    public void recordConfigDownloadFailed(String deviceSerial, String firmwareVersion, String configUri)
    {
        HistoryEvent event = HistoryEvent.configDownloadFailedEvent(createEventBase(), deviceSerial, firmwareVersion, configUri);

        appendEvent(event);
    }

    public void recordConfigDownloadSucceeded(String deviceSerial, String firmwareVersion, String configUri, String configHash)
    {
        HistoryEvent event = HistoryEvent.configDownloadSucceededEvent(createEventBase(), deviceSerial, firmwareVersion, configUri, configHash);

        appendEvent(event);
    }

    public void recordConfigUploadDmccStarted(String deviceSerial, String firmwareVersion, String configUri)
    {
        HistoryEvent event = HistoryEvent.configUploadDmccStartedEvent(createEventBase(), deviceSerial, firmwareVersion, configUri);

        appendEvent(event);
    }

    public void recordConfigUploadFailed(String deviceSerial, String firmwareVersion, String configUri)
    {
        HistoryEvent event = HistoryEvent.configUploadFailedEvent(createEventBase(), deviceSerial, firmwareVersion, configUri);

        appendEvent(event);
    }

    public void recordConfigUploadSucceeded(String deviceSerial, String firmwareVersion, String configUri, String configHash)
    {
        HistoryEvent event = HistoryEvent.configUploadSucceededEvent(createEventBase(), deviceSerial, firmwareVersion, configUri, configHash);

        appendEvent(event);
    }

    public void recordDeviceChangeDetected(String newDeviceSerial, String firmwareVersion, String previousDeviceSerial) {
        HistoryEvent event = HistoryEvent.deviceChangeDetectedEvent(createEventBase(), newDeviceSerial, firmwareVersion, previousDeviceSerial);

        appendEvent(event);
    }

    public void recordDeviceConnected(String deviceSerial, String firmwareVersion)
    {
        final HistoryEvent setupUpload = HistoryEvent.deviceConnectedEvent(createEventBase(), deviceSerial, firmwareVersion);
        appendEvent(setupUpload);
    }

    public void recordDeviceDisconnected(String deviceSerial, String firmwareVersion)
    {
        final HistoryEvent setupUpload = HistoryEvent.deviceDisconnectedEvent(createEventBase(), deviceSerial, firmwareVersion);
        appendEvent(setupUpload);
    }

    protected void appendEvent(HistoryEvent event) {
        // With no stored model, every tracked field starts null and the list starts empty.
        HistoryModel model = historyState.getHistoryModel();

        String deviceId = model != null ? model.getLastConnectedDeviceSerial() : null;
        AppConfig config = model != null ? model.getLastReceivedAppConfig() : null;
        String appConfigHash = model != null ? model.getHashOfLastAppliedConfig() : null;
        UpdateTry update = model != null ? model.getFirmwareUpdateTries() : null;
        HistoryEvent firmwareStart = model != null ? model.getLastFirmwareInstallStartedEvent() : null;
        HistoryEvent firmwareEnd = model != null ? model.getLastFirmwareInstallEndedEvent() : null;
        HistoryEvent firmwareInstall = model != null ? model.getLastFirmwareInstallResultEvent() : null;
        // Rebuilding the list here applies the sort and the cap before the new event is added at
        // the end.
        List<HistoryEvent> history = buildHistoryList(model);

        // At most one branch runs; other event types only extend the list.
        if (event.getHistoryEventType() == HistoryEventType.DEVICE_CONNECTED)
        {
            // Disconnects leave the last connected serial as it was; only a connect replaces it.
            deviceId = event.getDeviceSerial();
        }
        else if (event.getHistoryEventType() == HistoryEventType.APP_CONFIG_RECEIVED)
        {
            final String APP_CONFIGURATION = "app_configuration";
            String configJson = event.getAdditionalInfo() != null ? event.getAdditionalInfo().get(APP_CONFIGURATION) : null;
            // A missing app_configuration entry sets the last received config to null.
            config = configJson != null ? gson.fromJson(configJson, AppConfig.class) : null;
        }
        else if (event.getHistoryEventType() == HistoryEventType.CONFIG_UPLOAD_SUCCEEDED)
        {
            final String CONFIG_HASH = "config_hash";
            // An upload event with no config_hash entry clears the applied hash.
            appConfigHash = event.getAdditionalInfo() != null ? event.getAdditionalInfo().get(CONFIG_HASH) : null;
        }
        else if (event.getHistoryEventType() == HistoryEventType.FIRMWARE_INSTALL_DMCC_STARTED)
        {
            final String FIRMWARE_URI = "firmware_uri";
            String firmwareUri = event.getAdditionalInfo() != null ? event.getAdditionalInfo().get(FIRMWARE_URI) : null;
            if (firmwareUri != null)
            {
                // A second start for an existing try calls recordTry; otherwise a new try is begun.
                // Without a URI the try is left as it was.
                if (update != null)
                {
                    update.recordTry(firmwareUri);
                }
                else
                {
                    update = new UpdateTry(firmwareUri);
                }
            }

            // The start event is stored even when it carries no URI.
            firmwareStart = event;
        }
        else if (event.getHistoryEventType() == HistoryEventType.FIRMWARE_INSTALL_DMCC_ENDED)
        {
            firmwareEnd = event;
        }
        else if (event.getHistoryEventType() == HistoryEventType.FIRMWARE_INSTALL_SUCCEEDED || event.getHistoryEventType() == HistoryEventType.FIRMWARE_INSTALL_FAILED)
        {
            // Succeeded and failed outcomes share one slot, so the later one replaces the earlier.
            firmwareInstall = event;
        }

        history.add(event);

        // All eight fields are passed every time, so any field not touched above keeps its stored
        // value.
        HistoryModel updatedModel = new HistoryModel(deviceId, config, appConfigHash, update, firmwareStart, firmwareEnd, firmwareInstall, history);

        historyStore.saveHistory(updatedModel);
    }

    public void recordFirmwareDownloadFailed(String deviceSerial, String firmwareVersion, String firmwareUri) {
        final HistoryEvent firmwareRequest = HistoryEvent.firmwareDownloadFailedEvent(createEventBase(), deviceSerial, firmwareVersion, firmwareUri);

        appendEvent(firmwareRequest);
    }

    public void recordFirmwareDownloadSucceeded(String deviceSerial, String firmwareVersion, String newFirmwareVersion, String firmwareUri) {
        final HistoryEvent firmwareEvent = HistoryEvent.firmwareDownloadSucceededEvent(createEventBase(), deviceSerial, firmwareVersion, newFirmwareVersion, firmwareUri);

        appendEvent(firmwareEvent);
    }

    public void recordFirmwareInstallDmccEnded(String deviceSerial, String firmwareVersion, String newFirmwareVersion, String firmwareUri, String result) {
        final HistoryEvent firmwareEvent = HistoryEvent.firmwareInstallDmccEndedEvent(createEventBase(), deviceSerial, firmwareVersion, newFirmwareVersion, firmwareUri, result);

        appendEvent(firmwareEvent);
    }

    /**
     * The model is saved with its firmware events cleared before the DMCC start event is appended.
     */
    public void recordFirmwareInstallDmccStarted(String deviceSerial, String firmwareVersion, String newFirmwareVersion, String firmwareUri) {
        // After this save, the started, ended and result events are null. hasFirmwareEvents
        // therefore stays false until a DMCC ended event follows the new start.
        commitFirmwareEnd();
        final HistoryEvent firmwareEvent = HistoryEvent.firmwareInstallDmccStartedEvent(createEventBase(), deviceSerial, firmwareVersion, newFirmwareVersion, firmwareUri);

        appendEvent(firmwareEvent);
    }

    public void recordFirmwareInstallFailed(String deviceSerial, String firmwareVersion, String firmwareUri) {
        final HistoryEvent firmwareEvent = HistoryEvent.firmwareInstallFailedEvent(createEventBase(), deviceSerial, firmwareVersion, firmwareUri);

        appendEvent(firmwareEvent);
    }

    public void recordFirmwareInstallSucceeded(String deviceSerial, String firmwareVersion, String firmwareUri) {
        final HistoryEvent firmwareEvent = HistoryEvent.firmwareInstallSucceededEvent(createEventBase(), deviceSerial, firmwareVersion, firmwareUri);

        appendEvent(firmwareEvent);
    }

    public void recordFirmwareVersionParseFailed(String deviceSerial, String firmwareVersion, String firmwareUri) {
        final HistoryEvent firmwareCheck = HistoryEvent.firmwareVersionParseFailedEvent(createEventBase(), deviceSerial, firmwareVersion, firmwareUri);

        appendEvent(firmwareCheck);
    }

    public void recordInsufficientBatteryLevel(String deviceSerial, String firmwareVersion, int mxBatteryLevel, int phoneBatteryLevel) {
        final HistoryEvent setupProgress = HistoryEvent.insufficientBatteryLevelEvent(createEventBase(), deviceSerial, firmwareVersion, mxBatteryLevel, phoneBatteryLevel);

        appendEvent(setupProgress);
    }

    public void commitFirmwareStart() {
        // Keeps the update try and drops the applied config hash along with the firmware events.
        saveModel(false, true);
    }

    public void commitFirmwareEnd() {
        // Keeps both the update try and the hash; only the firmware events reset.
        saveModel(false, false);
    }

    public void clearFirmwareUri() {
        // Drops the update try and keeps the hash; the firmware events reset too.
        saveModel(true, false);
    }

    protected ZonedDateTime createEventBase() {
        // Every event timestamp comes from this overridable method, in the system default zone.
        return ZonedDateTime.now();
    }

    /**
     * The seam between the recorder and persistence; it receives only whole models and whole
     * update results.
     */
    interface HistoryStore
    {
        void saveHistory(HistoryModel history);
        void saveUpdateResult(AppConfigUpdateResult updateResult);
    }

    static class ContentHistoryStore implements HistoryStore
    {
        private final ContentResolver resolver;
        private final Gson gson;
        public ContentHistoryStore(ContentResolver resolver, Gson gson)
        {
            this.resolver = resolver;
            this.gson = gson;
        }

        private ContentValues createValues(String key, String value)
        {
            ContentValues values = new ContentValues();
            values.put(key, value);

            return values;
        }

        @Override public void saveHistory(HistoryModel history)
        {
            // The whole model is stored as one JSON string under history_model_value, and each
            // save is an insert into the history URI.
            ContentValues values = createValues("history_model_value", gson.toJson(history));
            resolver.insert(MXConnectApplication.historyUri(), values);
        }

        @Override public void saveUpdateResult(AppConfigUpdateResult updateResult)
        {
            ContentValues values = createValues("app_config_update_result_value", gson.toJson(updateResult));
            // Follows the same pattern, using app_config_update_result_value and the config update
            // result URI.
            resolver.insert(MXConnectApplication.configUpdateResultUri(), values);
        }
    }

    public String getLastConnectedDeviceSerial()
    {
        // Delegates straight to the reader, so the value reflects the last DEVICE_CONNECTED event
        // saved.
        return historyState.getLastConnectedDeviceSerial();
    }
}
