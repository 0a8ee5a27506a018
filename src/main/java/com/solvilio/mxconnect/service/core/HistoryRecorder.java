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

/**
 * Reads the current history through historyState and writes every change as a whole model through
 * historyStore.
 */
public class HistoryRecorder {
    private Gson gson;
    private BaseDataReader historyState;
    private HistoryStore historyStore;
    HistoryRecorder(Gson gson, BaseDataReader historyState, HistoryStore historyStore)
    {
        this.gson = gson;
        this.historyState = historyState;
        this.historyStore = historyStore;
    }

    /**
     * True only when both the current and the last event exist.
     */
    private boolean hasFirmwareEvents()
    {
        return historyState.getCurrentEvent() != null && historyState.getLastEvent() != null;
    }

    /**
     * Success means the last event's DMCC result is exactly "OK"; a null reader gives false.
     */
    private boolean isFirmwareInstallOk(BaseDataReader history) {
        if (history == null)
            return false;

        HistoryEvent lastEvent = history.getLastEvent();

        final String FIRMWARE_INSTALL_DMCC_RESULT = "firmware_install_dmcc_result";
        String dmccResult = null;
        if (hasFirmwareEvents() && lastEvent.getAdditionalInfo() != null)
        {
            dmccResult = (String)lastEvent.getAdditionalInfo().get(FIRMWARE_INSTALL_DMCC_RESULT);
        }

        return "OK".equals(dmccResult);
    }

    private void saveModel(boolean keepUri, boolean clearHash)
    {
        HistoryModel model = historyState.getHistoryModel();
        if (model != null)
        {
            // keepUri true drops the update try; clearHash true drops the config hash. The
            // firmware start, end and result events are always reset to null.
            HistoryModel updatedModel = new HistoryModel(model.getLastConnectedDeviceSerial(), model.getLastReceivedAppConfig(), clearHash ? null : model.getHashOfLastAppliedConfig(), keepUri ? null : model.getFirmwareUpdateTries(), null, null, null, buildHistoryList(model));

            historyStore.saveHistory(updatedModel);
        }
    }

    /**
     * A missing URI never matches, even when both are missing.
     */
    private static boolean sameFirmwareUri(HistoryEvent event1, HistoryEvent event2)
    {
        final String FIRMWARE_URI = "firmware_uri";

        String uri1 = (event1.getAdditionalInfo() != null) ? (String)event1.getAdditionalInfo().get(FIRMWARE_URI) : null;
        String uri2 = (event2.getAdditionalInfo() != null) ? (String)event2.getAdditionalInfo().get(FIRMWARE_URI) : null;

        return uri1 != null && uri1.equals(uri2);
    }

    /**
     * A null model gives an empty list; otherwise a copy, so the model's own list is not modified.
     */
    private List<HistoryEvent> buildHistoryList(HistoryModel model)
    {
        List<HistoryEvent> history = null;
        if (model == null)
            history = new ArrayList<>();
        else
            history = new ArrayList<>(model.getHistoryEvents());

        // Sorted in reverse natural order before capping, so the cap keeps the entries that sort
        // first in that order.
        Collections.sort(history, Collections.reverseOrder());

        //Cap history to fewer than 1000 entries
        final int historyCap = 1000;
        // Example: 1000 entries are cut to 999, so the event appended afterwards brings the list
        // back to at most 1000.
        if (history.size() >= historyCap)
            history = history.subList(0, historyCap - 1);

        return history;
    }

    public String getFirmwareUri() {
        final String FIRMWARE_URI = "firmware_uri";

        HistoryEvent history = historyState.getCurrentEvent();
        return (history != null && history.getAdditionalInfo() != null) ? (String)history.getAdditionalInfo().get(FIRMWARE_URI) : null;
    }

    public boolean isCurrentVersion(String historyId)
    {
        return historyState.hasHistoryItem(historyId);
    }

    /**
     * Null new and null previous counts as unchanged; a non-null config is compared with equals().
     */
    public boolean isConfigChanged(AppConfig appConfig)
    {
        // If new config is null, but prev isn't
        if (appConfig == null && historyState.getAppConfig() != null)
            return true;

        return appConfig != null && !appConfig.equals(historyState.getAppConfig());
    }

    public boolean isNewDevice(String historyId)
    {
        // A null id, or no reader, never counts as a new device.
        return historyState != null && historyId != null && !historyId.equals(historyState.getHistoryId());
    }

    /**
     * Needs non-null arguments, both firmware events, a first event, a matching name, a matching
     * URI and serial number, and a DMCC result of "OK".
     */
    public boolean isInstallSucceeded(String historyUri, String historyName, String historyId)
    {
        if (historyState == null)
            return false;

        if (historyUri == null || historyName == null || historyId == null || !hasFirmwareEvents())
            return false;

        final String FIRMWARE_URI = "firmware_uri";

        HistoryEvent event = historyState.getFirstEvent();
        if (event == null)
            return false;

        boolean matchesHistoryName = historyName.equals(historyState.getHistoryName());

        boolean matchUri = false;
        if (event.getAdditionalInfo() != null)
        {
            matchUri = historyUri.equals(event.getAdditionalInfo().get(FIRMWARE_URI)) && historyId.equals(event.getFirmwareVersion());
        }

        return matchesHistoryName && isFirmwareInstallOk(historyState) && matchUri;
    }

    /**
     * Both firmware events exist but no first event yet.
     */
    public boolean isInstallPending() {
        return hasFirmwareEvents() && historyState.getFirstEvent() == null;
    }

    /**
     * A current event exists but no last event yet.
     */
    public boolean isFirmwareRequested()
    {
        return historyState.getCurrentEvent() != null && historyState.getLastEvent() == null;
    }

    /**
     * A changed config needs an update only when its URL differs; e.g. a changed config with the
     * same URL gives false.
     */
    public boolean isConfigUpdateNeeded(AppConfig config)
    {
        if (!isConfigChanged(config))
            return false;

        AppConfig prevConfig = historyState.getAppConfig();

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
        if (firmwareVersion != null && hasFirmwareEvents())
        {
            HistoryEvent history = historyState.getCurrentEvent();
            HistoryEvent lastEvent = historyState.getLastEvent();

            // Version installed if the target version is the new firmware version of the last event, both events share the firmware URI and the install succeeded
            final String NEW_FIRMWARE_VERSION = "new_firmware_version";
            String newFirmwareVersion = lastEvent.getAdditionalInfo() != null ? (String)lastEvent.getAdditionalInfo().get(NEW_FIRMWARE_VERSION) : null;
            versionInstalled = firmwareVersion.equals(newFirmwareVersion) && sameFirmwareUri(history, lastEvent) && isFirmwareInstallOk(historyState);
        }

        return versionInstalled;
    }

    public void recordUploadResult(AppConfigSource appConfigSource, InstallResult configInstall)
    {
        // Keeps the previous firmware result and replaces only the config result; UNKNOWN when
        // there is no previous result.
        AppConfigUpdateResult prevResult = historyState.getAppConfigUpdateResult();

        InstallResult firmwareInstall = prevResult != null ? prevResult.getFirmwareInstallResult() : InstallResult.UNKNOWN;

        AppConfigUpdateResult updateResult = new AppConfigUpdateResult(appConfigSource.readAppConfig(), firmwareInstall, configInstall);

        historyStore.saveUpdateResult(updateResult);
    }

    public void recordDownloadResult(AppConfigSource appConfigSource, InstallResult firmwareInstall)
    {
        // Keeps the previous config result and replaces only the firmware result; UNKNOWN when
        // there is no previous result.
        AppConfigUpdateResult prevResult = historyState.getAppConfigUpdateResult();

        InstallResult configInstall = prevResult != null ? prevResult.getConfigUploadResult() : InstallResult.UNKNOWN;

        AppConfigUpdateResult updateResult = new AppConfigUpdateResult(appConfigSource.readAppConfig(), firmwareInstall, configInstall);

        historyStore.saveUpdateResult(updateResult);
    }

    public void recordAppConfig(String historyId, String historyName, AppConfig config) {
        HistoryEvent event = HistoryEvent.appConfigReceivedEvent(createEventBase(), historyId, historyName, gson.toJson(config));
        appendEvent(event);
    }

    public void recordDeviceInfo(String historyId, String historyName, String deviceId)
    {
        HistoryEvent event = HistoryEvent.configDownloadFailedEvent(createEventBase(), historyId, historyName, deviceId);

        appendEvent(event);
    }

    public void recordDeviceStatus(String historyId, String historyName, String status, String detail)
    {
        HistoryEvent event = HistoryEvent.configDownloadSucceededEvent(createEventBase(), historyId, historyName, status, detail);

        appendEvent(event);
    }

    public void recordDeviceError(String historyId, String historyName, String error)
    {
        HistoryEvent event = HistoryEvent.configUploadDmccStartedEvent(createEventBase(), historyId, historyName, error);

        appendEvent(event);
    }

    public void recordDeviceState(String historyId, String historyName, String device_state)
    {
        HistoryEvent event = HistoryEvent.configUploadFailedEvent(createEventBase(), historyId, historyName, device_state);

        appendEvent(event);
    }

    public void recordFirmwareStep(String historyId, String historyName, String step, String stepState)
    {
        HistoryEvent event = HistoryEvent.configUploadSucceededEvent(createEventBase(), historyId, historyName, step, stepState);

        appendEvent(event);
    }

    public void recordFirmwareStart(String historyUri, String historyName, String historyId) {
        HistoryEvent event = HistoryEvent.deviceChangeDetectedEvent(createEventBase(), historyUri, historyName, historyId);

        appendEvent(event);
    }

    public void recordUpload(String historyId, String historyName)
    {
        final HistoryEvent setupUpload = HistoryEvent.deviceConnectedEvent(createEventBase(), historyId, historyName);
        appendEvent(setupUpload);
    }

    public void recordUploadDone(String historyId, String historyName)
    {
        final HistoryEvent setupUpload = HistoryEvent.deviceDisconnectedEvent(createEventBase(), historyId, historyName);
        appendEvent(setupUpload);
    }

    /**
     * Reloads the stored model, carries over all its fields, updates the one field tied to the
     * event type, appends the event and saves the whole model.
     */
    protected void appendEvent(HistoryEvent event) {
        HistoryModel model = historyState.getHistoryModel();

        String deviceId = model != null ? model.getLastConnectedDeviceSerial() : null;
        AppConfig config = model != null ? model.getLastReceivedAppConfig() : null;
        String appConfigHash = model != null ? model.getHashOfLastAppliedConfig() : null;
        UpdateTry update = model != null ? model.getFirmwareUpdateTries() : null;
        HistoryEvent firmwareStart = model != null ? model.getLastFirmwareInstallStartedEvent() : null;
        HistoryEvent firmwareEnd = model != null ? model.getLastFirmwareInstallEndedEvent() : null;
        HistoryEvent firmwareInstall = model != null ? model.getLastFirmwareInstallResultEvent() : null;
        List<HistoryEvent> history = buildHistoryList(model);

        if (event.getHistoryEventType() == HistoryEventType.DEVICE_CONNECTED)
        {
            deviceId = event.getDeviceSerial();
        }
        else if (event.getHistoryEventType() == HistoryEventType.APP_CONFIG_RECEIVED)
        {
            final String APP_CONFIGURATION = "app_configuration";
            String configJson = event.getAdditionalInfo() != null ? (String)event.getAdditionalInfo().get(APP_CONFIGURATION) : null;
            // The config is rebuilt from the event's JSON; missing JSON sets it to null.
            config = configJson != null ? gson.fromJson(configJson, AppConfig.class) : null;
        }
        else if (event.getHistoryEventType() == HistoryEventType.CONFIG_UPLOAD_SUCCEEDED)
        {
            final String CONFIG_HASH = "config_hash";
            appConfigHash = event.getAdditionalInfo() != null ? (String)event.getAdditionalInfo().get(CONFIG_HASH) : null;
        }
        else if (event.getHistoryEventType() == HistoryEventType.FIRMWARE_INSTALL_DMCC_STARTED)
        {
            final String FIRMWARE_URI = "firmware_uri";
            String firmwareUri = event.getAdditionalInfo() != null ? (String)event.getAdditionalInfo().get(FIRMWARE_URI) : null;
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
            firmwareInstall = event;
        }

        history.add(event);

        HistoryModel updatedModel = new HistoryModel(deviceId, config, appConfigHash, update, firmwareStart, firmwareEnd, firmwareInstall, history);

        historyStore.saveHistory(updatedModel);
    }

    public void recordFirmwareRequest(String historyId, String historyName, String status) {
        final HistoryEvent firmwareRequest = HistoryEvent.firmwareDownloadFailedEvent(createEventBase(), historyId, historyName, status);

        appendEvent(firmwareRequest);
    }

    public void recordFirmwareProgress(String historyId, String historyName, String fileType, String state) {
        final HistoryEvent firmwareEvent = HistoryEvent.firmwareDownloadSucceededEvent(createEventBase(), historyId, historyName, fileType, state);

        appendEvent(firmwareEvent);
    }

    public void recordFirmwareDetails(String historyId, String historyName, String fileType, String family, String version) {
        final HistoryEvent firmwareEvent = HistoryEvent.firmwareInstallDmccEndedEvent(createEventBase(), historyId, historyName, fileType, family, version);

        appendEvent(firmwareEvent);
    }

    /**
     * The model is saved with its firmware events cleared before the DMCC start event is appended.
     */
    public void recordFirmwareEnd(String fileType, String state, String version, String error) {
        commitFirmwareEnd();
        final HistoryEvent firmwareEvent = HistoryEvent.firmwareInstallDmccStartedEvent(createEventBase(), fileType, state, version, error);

        appendEvent(firmwareEvent);
    }

    public void recordFirmwareInstall(String historyId, String historyName, String dmccResult) {
        final HistoryEvent firmwareEvent = HistoryEvent.firmwareInstallFailedEvent(createEventBase(), historyId, historyName, dmccResult);

        appendEvent(firmwareEvent);
    }

    public void recordFirmwareFailure(String historyId, String historyName, String strError) {
        final HistoryEvent firmwareEvent = HistoryEvent.firmwareInstallSucceededEvent(createEventBase(), historyId, historyName, strError);

        appendEvent(firmwareEvent);
    }

    public void recordFirmwareCheck(String historyId, String historyName, String dmccResponseError) {
        final HistoryEvent firmwareCheck = HistoryEvent.firmwareVersionParseFailedEvent(createEventBase(), historyId, historyName, dmccResponseError);

        appendEvent(firmwareCheck);
    }

    public void recordProgress(String historyId, String historyName, int fileType, int progress) {
        final HistoryEvent setupProgress = HistoryEvent.insufficientBatteryLevelEvent(createEventBase(), historyId, historyName, fileType, progress);

        appendEvent(setupProgress);
    }

    public void commitFirmwareStart() {
        // Drops the config hash and keeps the update try.
        saveModel(false, true);
    }

    public void commitFirmwareEnd() {
        // Keeps both the hash and the update try.
        saveModel(false, false);
    }

    public void clearFirmwareUri() {
        // Drops the update try and keeps the hash.
        saveModel(true, false);
    }

    /**
     * Every record call takes a new base from here; protected so it can be overridden.
     */
    protected ZonedDateTime createEventBase() {
        return ZonedDateTime.now();
    }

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

        /**
         * The whole model is stored as one JSON value under "history_model_value".
         */
        @Override public void saveHistory(HistoryModel history)
        {
            ContentValues values = createValues("history_model_value", gson.toJson(history));
            resolver.insert(MXConnectApplication.historyUri(), values);
        }

        @Override public void saveUpdateResult(AppConfigUpdateResult updateResult)
        {
            ContentValues values = createValues("app_config_update_result_value", gson.toJson(updateResult));
            resolver.insert(MXConnectApplication.configUpdateResultUri(), values);
        }
    }

    public String getCurrentVersion()
    {
        // Returns the history name held by the reader.
        return historyState.getHistoryName();
    }
}
