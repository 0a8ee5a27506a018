/*
 * Each value is a distinct power of two, so OR-ing values builds a mask: READ_STRING plus IMAGE
 * gives 1 | 8 = 9.
 */
package com.solvilio.mxconnect.connection;

/**
 * Kinds of result the reader sends after a read. Each value is one bit of the mask sent with
 * SET DATA.RESULT-TYPE.
 */
public enum ReadType {
    READ_STRING(1),
    READ_XML(2),
    XML_STATISTICS(4),
    IMAGE(8),
    IMAGE_GRAPHICS(16);

    private final int value;

    ReadType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
