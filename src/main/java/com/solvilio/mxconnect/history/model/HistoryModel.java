/*
 * Holds a snapshot of one device's update history as built by its caller. It keeps the last
 * connected serial, the last received app config, the hash of the last applied config, the
 * firmware retry counter, the three most recent firmware install events and the full event list.
 * Every field is set once in the constructor, and no method here changes it afterwards.
 * hasReachedMaxTries is the only method that computes anything, and it does so by delegating to
 * UpdateTry.
 */
package com.solvilio.mxconnect.history.model;

import com.solvilio.mxconnect.appconfig.model.AppConfig;

import java.util.Collections;
import java.util.List;

/**
 * This class represents the update record of the configuration process for a specific device.
 */
public class HistoryModel {
    private String lastConnectedDeviceSerial;
    private AppConfig lastReceivedAppConfig;
    private String hashOfLastAppliedConfig;
    /**
     * May be null when no firmware URI has been tried yet; hasReachedMaxTries handles that case.
     */
    private UpdateTry firmwareUpdateTries;
    private HistoryEvent lastFirmwareInstallStartedEvent;
    private HistoryEvent lastFirmwareInstallEndedEvent;
    private HistoryEvent lastFirmwareInstallResultEvent;
    /**
     * Must be non-null when the getter is called, since Collections.unmodifiableList rejects null.
     */
    private List<HistoryEvent> historyEvents;

    public HistoryModel(
            String lastConnectedDeviceSerial,
            AppConfig lastReceivedAppConfig,
            String hashOfLastAppliedConfig,
            UpdateTry firmwareUpdateTries,
            HistoryEvent lastFirmwareInstallStartedEvent,
            HistoryEvent lastFirmwareInstallEndedEvent,
            HistoryEvent lastFirmwareInstallResultEvent,
            List<HistoryEvent> historyEvents
    ) {
        this.lastConnectedDeviceSerial = lastConnectedDeviceSerial;
        this.lastReceivedAppConfig = lastReceivedAppConfig;
        this.hashOfLastAppliedConfig = hashOfLastAppliedConfig;
        this.firmwareUpdateTries = firmwareUpdateTries;
        this.lastFirmwareInstallStartedEvent = lastFirmwareInstallStartedEvent;
        this.lastFirmwareInstallEndedEvent = lastFirmwareInstallEndedEvent;
        this.lastFirmwareInstallResultEvent = lastFirmwareInstallResultEvent;
        this.historyEvents = historyEvents;
    }

    public UpdateTry getFirmwareUpdateTries() {
        return firmwareUpdateTries;
    }

    public String getHashOfLastAppliedConfig() {
        return hashOfLastAppliedConfig;
    }

    public List<HistoryEvent> getHistoryEvents() {
        // Returns a read-only view rather than a copy, so changes the caller makes to the original
        // list show through, but the view itself cannot be changed.
        return Collections.unmodifiableList(historyEvents);
    }

    public String getLastConnectedDeviceSerial() {
        return lastConnectedDeviceSerial;
    }

    public HistoryEvent getLastFirmwareInstallEndedEvent() {
        return lastFirmwareInstallEndedEvent;
    }

    /**
     * The last recorded firmware install result event.
     */
    public HistoryEvent getLastFirmwareInstallResultEvent() {
        return lastFirmwareInstallResultEvent;
    }

    public HistoryEvent getLastFirmwareInstallStartedEvent() {
        return lastFirmwareInstallStartedEvent;
    }

    public AppConfig getLastReceivedAppConfig() {
        return lastReceivedAppConfig;
    }

    /**
     * False when no tries are recorded. Otherwise it is true only when the stored URI matches and
     * has been tried at least MAX_TRIES times: with three tries of URI A, asking for A gives true
     * and asking for B gives false.
     */
    public boolean hasReachedMaxTries(String firmwareUri) {
        return (
                firmwareUpdateTries != null && firmwareUpdateTries.isMaxTriesReached(firmwareUri));
    }

    @Override
    public String toString() {
        return (
                "HistoryModel{"
                        + "lastConnectedDeviceSerial='"
                        + lastConnectedDeviceSerial
                        + '\''
                        + ", lastReceivedAppConfig='"
                        + lastReceivedAppConfig
                        + '\''
                        + ", hashOfLastAppliedConfig='"
                        + hashOfLastAppliedConfig
                        + '\''
                        + ", lastFirmwareInstallStartedEvent="
                        + lastFirmwareInstallStartedEvent
                        + ", lastFirmwareInstallEndedEvent="
                        + lastFirmwareInstallEndedEvent
                        + ", lastFirmwareInstallResultEvent="
                        + lastFirmwareInstallResultEvent
                        + ", historyEvents="
                        + historyEvents
                        + '}');
    }
}
