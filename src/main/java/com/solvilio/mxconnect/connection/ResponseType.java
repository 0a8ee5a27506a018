/*
 * ResponseParser sets CommandReply when id digits precede ':' and Unsolicited otherwise.
 */
package com.solvilio.mxconnect.connection;

/**
 * Whether a reply answers a command (its header names the command id) or was sent by the reader
 * on its own (results and events, with an empty command id).
 */
public enum ResponseType {
    CommandReply,
    Unsolicited
}
