package com.solvilio.mxconnect.history.model;

/** This enum contains the possible types of events in the history log. */
public enum HistoryEventType {
    /**
     * A new app configuration has been received. This does not mean the configuration has been
     * applied yet.
     */
    APP_CONFIG_RECEIVED,

    /** A change of device serial number has been detected. */
    DEVICE_CHANGE_DETECTED,

    // Firmware history events

    /** The firmware has been successfully downloaded. */
    FIRMWARE_DOWNLOAD_SUCCEEDED,

    /**
     * The firmware could not be downloaded.
     */
    FIRMWARE_DOWNLOAD_FAILED,

    /**
     * The new firmware version could not be parsed from the downloaded firmware.
     */
    FIRMWARE_VERSION_PARSE_FAILED,

    /**
     * The battery level is not high enough to perform an install at the moment.
     */
    INSUFFICIENT_BATTERY_LEVEL,

    /**
     * The phone has started the process of installing firmware to the device by uploading firmware
     * using DMCC.
     */
    FIRMWARE_INSTALL_DMCC_STARTED,

    /**
     * The phone has finished sending the firmware to the device using DMCC.
     */
    FIRMWARE_INSTALL_DMCC_ENDED,

    /**
     * The firmware install has succeeded.
     */
    FIRMWARE_INSTALL_SUCCEEDED,

    /**
     * The process of installing new firmware to the device failed.
     */
    FIRMWARE_INSTALL_FAILED,

    // Configuration history events

    /**
     * The configuration has been successfully downloaded.
     */
    CONFIG_DOWNLOAD_SUCCEEDED,

    /**
     * The configuration could not be downloaded.
     */
    CONFIG_DOWNLOAD_FAILED,

    /**
     * The phone has begun sending the configuration file to the device using DMCC.
     */
    CONFIG_UPLOAD_DMCC_STARTED,

    /**
     * The phone has successfully sent the configuration file to the device using DMCC.
     */
    CONFIG_UPLOAD_SUCCEEDED,

    /**
     * The phone was not able to successfully send the configuration file to the device using DMCC.
     */
    CONFIG_UPLOAD_FAILED,

    // Connect/disconnect history events

    /** The device has connected to this phone. */
    DEVICE_CONNECTED,

    /** This phone has disconnected from the device. */
    DEVICE_DISCONNECTED,
}
