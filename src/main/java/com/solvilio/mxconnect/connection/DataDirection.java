package com.solvilio.mxconnect.connection;

/**
 * Direction of the data a progress event reports.
 */
public enum DataDirection {
    /** From the reader to the app. */
    Incoming
}
