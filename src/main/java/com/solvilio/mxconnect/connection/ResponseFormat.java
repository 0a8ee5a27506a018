/*
 * ResponseParser.startBody picks Binary for a body length above zero and Text otherwise.
 */
package com.solvilio.mxconnect.connection;

/**
 * Whether a reply is complete with its header text or carries a body after the header.
 */
public enum ResponseFormat {
    Text,
    Binary
}
