/*
 * Reads the app's stored update result and history model as JSON text, fetched through two
 * abstract queries, and parses them into objects with Gson. Every history accessor calls
 * getHistoryModel again, so each call runs a new query and parse, and two accessors called one
 * after the other may see different stored states. When the query returns null,
 * getAppConfigUpdateResult and getHistoryModel return null, and each accessor built on the model
 * returns null, or false for hasReachedMaxTries, instead of throwing.
 */
package com.solvilio.mxconnect.provider;

import com.solvilio.mxconnect.appconfig.model.AppConfig;
import com.solvilio.mxconnect.appconfig.model.AppConfigUpdateResult;
import com.solvilio.mxconnect.history.model.HistoryEvent;
import com.solvilio.mxconnect.history.model.HistoryModel;
import com.google.gson.Gson;

import java.util.List;

public abstract class BaseDataReader {

    /**
     * Shared with subclasses; the only parser used for both stored values.
     */
    protected final Gson gson;

    public BaseDataReader(Gson gson) {
        this.gson = gson;
    }

    /**
     * Returns null when the query yields null; otherwise the text is parsed as JSON, so malformed
     * text surfaces as a Gson exception to the caller.
     */
    public AppConfigUpdateResult getAppConfigUpdateResult() {
        AppConfigUpdateResult response = null;

        String responseStr = queryUpdateResultValue();
        if (responseStr != null) {
            response = gson.fromJson(responseStr, AppConfigUpdateResult.class);
        }
        return response;
    }


    public List<HistoryEvent> getHistoryEvents() {
        HistoryModel historyModel = getHistoryModel();
        return historyModel != null ? historyModel.getHistoryEvents() : null;
    }

    public String getHashOfLastAppliedConfig() {
        HistoryModel historyModel = getHistoryModel();
        return historyModel != null ? historyModel.getHashOfLastAppliedConfig() : null;
    }

    public HistoryModel getHistoryModel() {
        HistoryModel response = null;

        String responseStr = queryHistoryModelValue();
        if (responseStr != null) {
            response = gson.fromJson(responseStr, HistoryModel.class);
        }
        return response;
    }

    public String getLastConnectedDeviceSerial() {
        HistoryModel historyModel = getHistoryModel();
        return historyModel != null ? historyModel.getLastConnectedDeviceSerial() : null;
    }

    public HistoryEvent getLastFirmwareInstallEndedEvent() {
        HistoryModel historyModel = getHistoryModel();
        return historyModel != null ? historyModel.getLastFirmwareInstallEndedEvent() : null;
    }

    public HistoryEvent getLastFirmwareInstallResultEvent() {

        HistoryModel historyModel = getHistoryModel();
        return historyModel != null ? historyModel.getLastFirmwareInstallResultEvent() : null;
    }

    public HistoryEvent getLastFirmwareInstallStartedEvent() {
        HistoryModel historyModel = getHistoryModel();
        return historyModel != null ? historyModel.getLastFirmwareInstallStartedEvent() : null;
    }

    public AppConfig getAppConfig() {
        HistoryModel historyModel = getHistoryModel();
        return historyModel != null ? historyModel.getLastReceivedAppConfig() : null;
    }

    /**
     * False both when no history is stored and when the model reports the limit for this firmware
     * etag as not reached, so callers cannot tell the two cases apart.
     */
    public boolean hasReachedMaxTries(String firmwareEtag) {
        HistoryModel historyModel = getHistoryModel();
        return historyModel != null && historyModel.hasReachedMaxTries(firmwareEtag);
    }

    /**
     * Subclasses return the raw JSON of the stored update result, or null when there is none.
     */
    protected abstract String queryUpdateResultValue();

    protected abstract String queryHistoryModelValue();
}
