package com.solvilio.mxconnect.usb;

/**
 * This interface defines an object that can be used to log events and traffic of a connection.
 * Callers check {@link #isEnabled()} before logging.
 */
public interface TrafficLogger {
    /**
     * Call to obtain an identifier for the next connection.
     */
    int nextConnectionId();

    /**
     * Called by the Connection object for tagged logging
     */
    void log(String tag, String text);

    /**
     * Called to determine if logging is enabled.
     * @return true if logging is enabled or false if it is not enabled.
     */
    boolean isEnabled();

    /**
     * Called to log traffic.
     * @param connId is a connection id to associate the traffic with a connection.
     * @param received is true if the data was read from the device or false if it was written to the device.
     * @param data a byte array containing the data
     * @param offset the valid starting offset of the data
     * @param length the number of valid data bytes
     */
    void logTraffic(int connId, boolean received, byte[] data, int offset, int length);
}
