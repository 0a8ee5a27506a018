/*
 * Enumerates four connection states: disconnected, connecting, connected and disconnecting.
 */
package com.solvilio.mxconnect.connection;

public enum ConnectionState {
    Disconnected,
    Connecting,
    Connected,
    Disconnecting
}
