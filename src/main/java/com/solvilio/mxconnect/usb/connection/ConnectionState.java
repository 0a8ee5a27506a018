package com.solvilio.mxconnect.usb.connection;

/**
 * State of a connection.
 */
public enum ConnectionState {
    Disconnected,
    Connecting,
    Connected,
    Disconnecting,
    /**
     * Only ConnectionManager reports this, when keyboard mode is set and no connection or pending
     * connect exists.
     */
    ConnectedInKeyboardMode
}
