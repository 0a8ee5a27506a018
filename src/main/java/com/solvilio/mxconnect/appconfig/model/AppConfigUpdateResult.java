package com.solvilio.mxconnect.appconfig.model;

import java.util.Objects;

/**
 * The model object containing the result of the AppConfig installation operation.
 * <p>
 *     Provides information about what steps in the installation were performed and their
 *     outcomes.
 * </p>
 */
public class AppConfigUpdateResult {

    private AppConfig appConfig;
    private InstallResult firmwareInstallResult;
    private InstallResult configUploadResult;

    public AppConfigUpdateResult(AppConfig appConfig, InstallResult firmwareInstallResult, InstallResult configUploadResult) {
        this.appConfig = appConfig;
        this.firmwareInstallResult = firmwareInstallResult;
        this.configUploadResult = configUploadResult;
    }

    /**
     * Gets the input model provided to the install operation containing the *.zip and *.mcfg
     * file URIs and other install options.
     *
     * @return The model object containing the inputs to the installation operation
     */
    public AppConfig getAppConfig() { return appConfig; }

    /**
     * Gets information about the config upload step of the install operation.
     *
     * @return The result status of the operation
     */
    public InstallResult getConfigUploadResult() { return configUploadResult; }

    /**
     * Gets information about the firmware install step of the install operation.
     *
     * @return The result status of the operation
     */
    public InstallResult getFirmwareInstallResult() { return firmwareInstallResult; }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        AppConfigUpdateResult that = (AppConfigUpdateResult) o;
        // The two results are enum values, so comparing them by identity is enough; any of the
        // three may be null.
        return  Objects.equals(appConfig, that.appConfig) &&
                firmwareInstallResult == that.firmwareInstallResult &&
                configUploadResult == that.configUploadResult;
    }

    @Override
    public int hashCode() {
        // Hashes the same fields that equals compares, keeping equal results in the same hash
        // bucket.
        return Objects.hash(appConfig, firmwareInstallResult, configUploadResult);
    }

    @Override
    public String toString() {
        // The labels read firmwareInstalled and configUploaded even though the values are
        // InstallResult constants, not booleans.
        return "AppConfigUpdateResult{" +
                "appConfig=" + appConfig +
                ", firmwareInstalled=" + firmwareInstallResult +
                ", configUploaded=" + configUploadResult +
                '}';
    }

}
