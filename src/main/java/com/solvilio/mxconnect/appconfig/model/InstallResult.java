package com.solvilio.mxconnect.appconfig.model;

/**
 * Indicates the outcome of an AppConfig install operation, or intermediate step of that operation,
 * within {@link com.solvilio.mxconnect.appconfig.model.AppConfigUpdateResult}.
 */
public enum InstallResult {

    /**
     * Indicates that the install operation, or intermediate step, was successful
     */
    SUCCESS,

    /**
     * Indicates that the install operation, or intermediate step, was not able to complete successfully
     */
    FAILURE,

    /**
     * Indicates that it is unknown whether the install operation, or intermediate step, was able to complete successfully
     */
    UNKNOWN
}
