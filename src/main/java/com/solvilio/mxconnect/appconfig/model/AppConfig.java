package com.solvilio.mxconnect.appconfig.model;

import java.util.Objects;

/**
 * The input object model for the AppConfig installation operation.
 * <p>
 *     To install an application into the device, configure that device, or both, the calling
 *     application uses this class to tell the installer which files to use and
 *     what options it should apply.
 * </p>
 */
public class AppConfig {

    private String firmwareFileUri;
    private String configFileUri;
    private boolean alwaysApplyConfig;

    /**
     * Creates a new instance of this class.
     *
     * @param firmwareFileUri The file URI for the firmware file to apply to the device
     * @param configFileUri The file URI for the config file to apply to the device
     * @param alwaysApplyConfig {@code true} to apply the config file on every AppConfig installation
     */
    public AppConfig(String firmwareFileUri, String configFileUri, boolean alwaysApplyConfig) {
        this.firmwareFileUri = firmwareFileUri;
        this.configFileUri = configFileUri;
        this.alwaysApplyConfig = alwaysApplyConfig;
    }

    /**
     * Gets the config file (*.mcfg) URI
     *
     * @return The file URI
     */
    public String getConfigFileUri() { return configFileUri; }

    /**
     * Gets the firmware file (*.zip) URI
     *
     * @return The file URI
     */
    public String getFirmwareFileUri() { return firmwareFileUri; }

    /**
     * Gets whether the config file will be uploaded on every AppConfig install.
     *
     * @return {@code true} if the config file will be uploaded on every AppConfig install, otherwise {@code false}
     */
    public boolean isAlwaysApplyConfig() { return alwaysApplyConfig; }

    /**
     * Uses getClass() rather than instanceof, so a subclass instance never equals an AppConfig;
     * both URIs may be null.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        AppConfig config = (AppConfig) o;
        return alwaysApplyConfig == config.alwaysApplyConfig &&
                Objects.equals(firmwareFileUri, config.firmwareFileUri) &&
                Objects.equals(configFileUri, config.configFileUri);
    }

    @Override
    public int hashCode() {
        // Must hash the same three fields that equals compares, or equal configs could land in
        // different hash buckets.
        return Objects.hash(firmwareFileUri, configFileUri, alwaysApplyConfig);
    }

    @Override
    public String toString() {
        // Both URIs appear in full, so anything that logs this object records the file locations.
        return "AppConfig{" +
                "firmwareFileUri='" + firmwareFileUri + '\'' +
                ", configFileUri='" + configFileUri + '\'' +
                ", alwaysApplyConfig=" + alwaysApplyConfig +
                '}';
    }
}
