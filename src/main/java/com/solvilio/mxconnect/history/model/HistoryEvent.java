/*
 * Models one timestamped entry in a device update history. Its constructors are private, so
 * outside code reaches them only through the static factories, and each factory fixes the
 * HistoryEventType and packs its extra string values into a fresh HashMap under the KEY_
 * constants. Serial and firmware version are stored as passed. Connect and disconnect events carry
 * no extra map. describeAdditionalInfo turns the map into display text through titleForKey, and
 * compareTo orders events by time alone, with a missing time first.
 */
package com.solvilio.mxconnect.history.model;

import org.threeten.bp.ZonedDateTime;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * This class represents a specific event in the device configuration update process. This class is
 * immutable.
 *
 * <p>This class provides factory methods for each type of event.
 *
 * <p>Events are ordered by their date and time.
 */
public class HistoryEvent implements Comparable<HistoryEvent> {
    public static final String DMCC_NO_ERROR = "OK";

    /**
     * Keys of the additionalInfo map. titleForKey pairs each key with the TITLE_ constant of the
     * same suffix, so a new key needs both a title and a switch case, or describeAdditionalInfo
     * prints an empty title for it.
     */
    public static final String KEY_APP_CONFIGURATION = "app_configuration";
    public static final String KEY_PREVIOUS_DEVICE_SERIAL = "previous_device_serial";
    public static final String KEY_FIRMWARE_INSTALL_DMCC_RESULT = "firmware_install_dmcc_result";
    public static final String KEY_MX_BATTERY_LEVEL = "mx_battery_level";
    public static final String KEY_PHONE_BATTERY_LEVEL = "phone_battery_level";
    public static final String KEY_NEW_FIRMWARE_VERSION = "new_firmware_version";
    public static final String KEY_FIRMWARE_URI = "firmware_uri";
    public static final String KEY_CONFIG_URI = "config_uri";
    public static final String KEY_CONFIG_HASH = "config_hash";

    /**
     * Display titles shown above each value in describeAdditionalInfo, one per key constant above.
     */
    public static final String TITLE_APP_CONFIGURATION = "App Configuration";
    public static final String TITLE_PREVIOUS_DEVICE_SERIAL = "Previous Device Serial";
    public static final String TITLE_FIRMWARE_INSTALL_DMCC_RESULT = "Firmware Install DMCC Result";
    public static final String TITLE_MX_BATTERY_LEVEL = "MX Battery Level";
    public static final String TITLE_PHONE_BATTERY_LEVEL = "Phone Battery Level";
    public static final String TITLE_NEW_FIRMWARE_VERSION = "New Firmware Version";
    public static final String TITLE_FIRMWARE_URI = "Firmware URI";
    public static final String TITLE_CONFIG_URI = "Config URI";
    public static final String TITLE_CONFIG_HASH = "Config Hash";

    /**
     * The titles of the kinds of additional info that may be associated with a history event.
     */
    public static final String[] ADDITIONAL_INFO_TITLES = {
        TITLE_APP_CONFIGURATION,
        TITLE_PREVIOUS_DEVICE_SERIAL,
        TITLE_FIRMWARE_INSTALL_DMCC_RESULT,
        TITLE_MX_BATTERY_LEVEL,
        TITLE_PHONE_BATTERY_LEVEL,
        TITLE_NEW_FIRMWARE_VERSION,
        TITLE_FIRMWARE_URI,
        TITLE_CONFIG_URI,
        TITLE_CONFIG_HASH,
    };

    private HistoryEventType historyEventType;
    private ZonedDateTime dateTime;
    private String deviceSerial;
    private String firmwareVersion;
    /**
     * Null for events built through the four-argument constructor (device connected and
     * disconnected); otherwise a HashMap made fresh by the factory that created the event.
     */
    private
    /*nullable*/ Map<String, String> additionalInfo;

    /**
     * Maps a stored key to its display title, for example "config_hash" to "Config Hash". The null
     * check must come first because switching on a null String throws NullPointerException.
     * Unknown keys also give "".
     */
    private String titleForKey(/*nullable*/String key) {
        if (key == null) return "";

        switch (key) {
        case KEY_APP_CONFIGURATION:
            return TITLE_APP_CONFIGURATION;
        case KEY_PREVIOUS_DEVICE_SERIAL:
            return TITLE_PREVIOUS_DEVICE_SERIAL;
        case KEY_FIRMWARE_INSTALL_DMCC_RESULT:
            return TITLE_FIRMWARE_INSTALL_DMCC_RESULT;
        case KEY_MX_BATTERY_LEVEL:
            return TITLE_MX_BATTERY_LEVEL;
        case KEY_PHONE_BATTERY_LEVEL:
            return TITLE_PHONE_BATTERY_LEVEL;
        case KEY_NEW_FIRMWARE_VERSION:
            return TITLE_NEW_FIRMWARE_VERSION;
        case KEY_FIRMWARE_URI:
            return TITLE_FIRMWARE_URI;
        case KEY_CONFIG_URI:
            return TITLE_CONFIG_URI;
        case KEY_CONFIG_HASH:
            return TITLE_CONFIG_HASH;
        default:
            return "";
        }
    }

    /**
     * Each helper builds a new mutable HashMap, so no two events share a map and callers may add
     * further entries before passing it on.
     */
    private static Map<String, String> configUriMap(String configUri) {
        Map<String, String> map = new HashMap<>();
        map.put(KEY_CONFIG_URI, configUri);
        return map;
    }

    private static Map<String, String> configUriAndHashMap(String configUri, String configHash) {
        Map<String, String> map = new HashMap<>();
        map.put(KEY_CONFIG_URI, configUri);
        map.put(KEY_CONFIG_HASH, configHash);
        return map;
    }

    private static Map<String, String> firmwareUriMap(String firmwareUri) {
        Map<String, String> map = new HashMap<>();
        map.put(KEY_FIRMWARE_URI, firmwareUri);
        return map;
    }

    /**
     * Builds on firmwareUriMap, so the result holds two entries, the firmware URI and the new
     * firmware version.
     */
    private static Map<String, String> firmwareVersionAndUriMap(
            String newFirmwareVersion, String firmwareUri) {
        Map<String, String> map = firmwareUriMap(firmwareUri);
        map.put(KEY_NEW_FIRMWARE_VERSION, newFirmwareVersion);
        return map;
    }

    /**
     * The app configuration is stored as the plain string given, under KEY_APP_CONFIGURATION.
     */
    public static HistoryEvent appConfigReceivedEvent(
            ZonedDateTime dateTime,
            String deviceSerial,
            String firmwareVersion,
            String appConfig
    ) {
        Map<String, String> map = new HashMap<>();
        map.put(KEY_APP_CONFIGURATION, appConfig);
        return new HistoryEvent(HistoryEventType.APP_CONFIG_RECEIVED, dateTime, deviceSerial,
                firmwareVersion, map);
    }

    /**
     * The failure and DMCC-start factories for configuration record only the URI. The two success
     * factories also store the hash.
     */
    public static HistoryEvent configDownloadFailedEvent(
            ZonedDateTime dateTime,
            String deviceSerial,
            String firmwareVersion,
            String configUri
    ) {
        return new HistoryEvent(HistoryEventType.CONFIG_DOWNLOAD_FAILED, dateTime, deviceSerial,
                firmwareVersion, configUriMap(configUri));
    }

    public static HistoryEvent configDownloadSucceededEvent(
            ZonedDateTime dateTime,
            String deviceSerial,
            String firmwareVersion,
            String configUri,
            String configHash
    ) {
        return new HistoryEvent(HistoryEventType.CONFIG_DOWNLOAD_SUCCEEDED, dateTime, deviceSerial,
                firmwareVersion, configUriAndHashMap(configUri, configHash));
    }

    public static HistoryEvent configUploadDmccStartedEvent(
            ZonedDateTime dateTime,
            String deviceSerial,
            String firmwareVersion,
            String configUri
    ) {
        return new HistoryEvent(HistoryEventType.CONFIG_UPLOAD_DMCC_STARTED, dateTime, deviceSerial,
                firmwareVersion, configUriMap(configUri));
    }

    public static HistoryEvent configUploadFailedEvent(
            ZonedDateTime dateTime,
            String deviceSerial,
            String firmwareVersion,
            String configUri
    ) {
        return new HistoryEvent(HistoryEventType.CONFIG_UPLOAD_FAILED, dateTime, deviceSerial,
                firmwareVersion, configUriMap(configUri));
    }

    public static HistoryEvent configUploadSucceededEvent(
            ZonedDateTime dateTime,
            String deviceSerial,
            String firmwareVersion,
            String configUri,
            String configHash
    ) {
        return new HistoryEvent(HistoryEventType.CONFIG_UPLOAD_SUCCEEDED, dateTime, deviceSerial,
                firmwareVersion, configUriAndHashMap(configUri, configHash));
    }

    /**
     * The new serial becomes the event's deviceSerial, while the serial it replaced is kept in the
     * map under KEY_PREVIOUS_DEVICE_SERIAL.
     */
    public static HistoryEvent deviceChangeDetectedEvent(
            ZonedDateTime dateTime, String newDeviceSerial, String firmwareVersion, String previousDeviceSerial) {
        Map<String, String> map = new HashMap<>();
        map.put(KEY_PREVIOUS_DEVICE_SERIAL, previousDeviceSerial);
        return new HistoryEvent(HistoryEventType.DEVICE_CHANGE_DETECTED, dateTime, newDeviceSerial,
                firmwareVersion, map);
    }

    /**
     * Uses the constructor without a map, so additionalInfo stays null and describeAdditionalInfo
     * returns null for this event.
     */
    public static HistoryEvent deviceConnectedEvent(
            ZonedDateTime dateTime, String deviceSerial, String firmwareVersion) {
        return new HistoryEvent(HistoryEventType.DEVICE_CONNECTED, dateTime, deviceSerial,
                firmwareVersion);
    }

    public static HistoryEvent deviceDisconnectedEvent(
            ZonedDateTime dateTime, String deviceSerial, String firmwareVersion) {
        return new HistoryEvent(HistoryEventType.DEVICE_DISCONNECTED, dateTime, deviceSerial,
                firmwareVersion);
    }

    public static HistoryEvent firmwareDownloadFailedEvent(
            ZonedDateTime dateTime,
            String deviceSerial,
            String firmwareVersion,
            String firmwareUri
    ) {
        return new HistoryEvent(HistoryEventType.FIRMWARE_DOWNLOAD_FAILED, dateTime, deviceSerial,
                firmwareVersion, firmwareUriMap(firmwareUri));
    }

    /**
     * firmwareVersion is the version reported for the device at the time of the event. The
     * downloaded version goes into the map as KEY_NEW_FIRMWARE_VERSION.
     */
    public static HistoryEvent firmwareDownloadSucceededEvent(
            ZonedDateTime dateTime,
            String deviceSerial,
            String firmwareVersion,
            String newFirmwareVersion,
            String firmwareUri
    ) {
        return new HistoryEvent(HistoryEventType.FIRMWARE_DOWNLOAD_SUCCEEDED, dateTime, deviceSerial,
                firmwareVersion, firmwareVersionAndUriMap(newFirmwareVersion, firmwareUri));
    }

    public static HistoryEvent firmwareInstallDmccEndedEvent(
            ZonedDateTime dateTime,
            String deviceSerial,
            String firmwareVersion,
            String newFirmwareVersion,
            String firmwareUri,
            String result
    ) {
        // Starts from the two-entry version and URI map and adds the DMCC result as a third entry.
        Map<String, String> map = firmwareVersionAndUriMap(newFirmwareVersion, firmwareUri);
        map.put(KEY_FIRMWARE_INSTALL_DMCC_RESULT, result);

        return new HistoryEvent(HistoryEventType.FIRMWARE_INSTALL_DMCC_ENDED, dateTime,
                deviceSerial, firmwareVersion, map);
    }

    public static HistoryEvent firmwareInstallDmccStartedEvent(
            ZonedDateTime dateTime,
            String deviceSerial,
            String firmwareVersion,
            String newFirmwareVersion,
            String firmwareUri
    ) {
        return new HistoryEvent(HistoryEventType.FIRMWARE_INSTALL_DMCC_STARTED, dateTime,
                deviceSerial, firmwareVersion, firmwareVersionAndUriMap(newFirmwareVersion, firmwareUri));
    }

    public static HistoryEvent firmwareInstallFailedEvent(
            ZonedDateTime dateTime,
            String deviceSerial,
            String firmwareVersion,
            String firmwareUri
    ) {
        return new HistoryEvent(HistoryEventType.FIRMWARE_INSTALL_FAILED, dateTime, deviceSerial,
                firmwareVersion, firmwareUriMap(firmwareUri));
    }

    public static HistoryEvent firmwareInstallSucceededEvent(
            ZonedDateTime dateTime, String deviceSerial, String firmwareVersion, String firmwareUri) {
        return new HistoryEvent(HistoryEventType.FIRMWARE_INSTALL_SUCCEEDED, dateTime, deviceSerial,
                firmwareVersion, firmwareUriMap(firmwareUri));
    }

    public static HistoryEvent firmwareVersionParseFailedEvent(
            ZonedDateTime dateTime,
            String deviceSerial,
            String firmwareVersion,
            String firmwareUri
    ) {
        return new HistoryEvent(HistoryEventType.FIRMWARE_VERSION_PARSE_FAILED, dateTime,
                deviceSerial, firmwareVersion, firmwareUriMap(firmwareUri));
    }

    /**
     * Battery levels are converted to text because the map holds only strings, so 15 is stored as
     * "15".
     */
    public static HistoryEvent insufficientBatteryLevelEvent(
            ZonedDateTime dateTime,
            String deviceSerial,
            String firmwareVersion,
            int mxBatteryLevel,
            int phoneBatteryLevel
    ) {
        Map<String, String> map = new HashMap<>();
        map.put(KEY_MX_BATTERY_LEVEL, Integer.toString(mxBatteryLevel));
        map.put(KEY_PHONE_BATTERY_LEVEL, Integer.toString(phoneBatteryLevel));

        return new HistoryEvent(HistoryEventType.INSUFFICIENT_BATTERY_LEVEL, dateTime, deviceSerial,
                firmwareVersion, map);
    }

    /**
     * Delegates with a null map, which is how the connect and disconnect factories get an event
     * with no additional info.
     */
    private HistoryEvent(HistoryEventType historyEventType, ZonedDateTime dateTime, String deviceSerial, String firmwareVersion) {
        this(historyEventType, dateTime, deviceSerial, firmwareVersion, null);
    }

    /**
     * Stores the given map reference as it is; every factory passes a map it has just created.
     */
    private HistoryEvent(
            HistoryEventType historyEventType,
            ZonedDateTime dateTime,
            String deviceSerial,
            String firmwareVersion,
            /*nullable*/ Map<String, String> additionalInfo) {
        this.historyEventType = historyEventType;
        this.dateTime = dateTime;
        this.deviceSerial = deviceSerial;
        this.firmwareVersion = firmwareVersion;
        this.additionalInfo = additionalInfo;
    }

    public String getDeviceSerial() {
        return deviceSerial;
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    public HistoryEventType getHistoryEventType() {
        return historyEventType;
    }

    // Comparable

    @Override
    public int compareTo(HistoryEvent historyEvent) {
        // Orders by dateTime alone, with a null time sorting before any real time. For example, an
        // event with no time compared with one at noon gives -1. Two events at the same moment
        // compare as 0 even when their types differ, while equals compares all five fields.
        if (dateTime == null && historyEvent.dateTime == null) {
            return 0;
        }
        if (dateTime == null) {
            return -1;
        }
        if (historyEvent.dateTime == null) {
            return 1;
        }
        // Non-null times use ZonedDateTime's own ordering, which compares the instant first.
        return dateTime.compareTo(historyEvent.dateTime);
    }

    // Object

    @Override
    public boolean equals(/*nullable*/Object o) {
        // Maps are compared by content through Objects.equals, so two events built separately with
        // the same keys and values are equal.
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        HistoryEvent that = (HistoryEvent) o;
        return (
                historyEventType == that.historyEventType &&
                        Objects.equals(dateTime, that.dateTime) &&
                        Objects.equals(deviceSerial, that.deviceSerial) &&
                        Objects.equals(firmwareVersion, that.firmwareVersion) &&
                        Objects.equals(additionalInfo, that.additionalInfo));
    }

    @Override
    public int hashCode() {
        // Hashes the same five fields that equals compares, so equal events get equal hash codes.
        return Objects.hash(historyEventType, dateTime, deviceSerial, firmwareVersion, additionalInfo);
    }

    @Override
    public String toString() {
        // The additional info is printed through the map's own toString, or as "null" when there
        // is none.
        return (
                "HistoryEvent{"
                        + "historyEventType="
                        + historyEventType
                        + ", dateTime="
                        + dateTime
                        + ", deviceSerial='"
                        + deviceSerial
                        + '\''
                        + ", firmwareVersion='"
                        + firmwareVersion
                        + '\''
                        + ", additionalInfo='"
                        + additionalInfo
                        + '\''
                        + '}');
    }

    public
    /*nullable*/ Map<String, String> getAdditionalInfo() {
        return additionalInfo;
    }

    public
    /*nullable*/ String describeAdditionalInfo() {
        // Returns null rather than an empty string both when no map exists and when the map has no
        // entries.
        if (additionalInfo == null || additionalInfo.size() == 0) {
            return null;
        }

        StringBuilder builder = new StringBuilder();
        int index = 0;
        // Entries follow HashMap iteration order, not the order the factory put them in. A config
        // download success may therefore print the hash block before the URI block.
        for (String key : additionalInfo.keySet()) {
            // A blank line is written only between entries, so the text neither starts nor ends
            // with a separator.
            if (index != 0) {
                builder.append("\n\n");
            }

            builder.append(titleForKey(key));
            builder.append("\n");
            // A null value in the map is appended as the text "null" by StringBuilder.
            builder.append(additionalInfo.get(key));
            index++;
        }
        return builder.toString();
    }

    public ZonedDateTime getDateTime() {
        return dateTime;
    }
}
