/*
 * Maps each reply status number to a constant that keeps that number, and the decimal status in a
 * reply header selects the constant.
 */
package com.solvilio.mxconnect.connection;

/**
 * Status of a reader reply, as the decimal number after the command id in the reply header.
 * Numbers the reader may send but this list does not know become INVALID_STATUS_CODE.
 */
public enum StatusCode {
    NO_ERROR(0),
    READ_STRING(1),
    XML_RESULT(2),
    XML_STATISTICS(3),
    IMAGE(4),
    IMAGE_GRAPHICS(5),
    TRAINIG_RESULT(6),
    CODE_QUALITY_DATA(7),
    STATUS_EVENT(8),
    INVALID_COMMAND(100),
    INVALID_PARAM_OR_MISSING_FEATURE(101),
    INCORRECT_CHECKSUM(102),
    PARAMETER_REJECTED(103),
    READER_OFFLINE(104),
    /**
     * Any status number not listed above; also the status of a result built from an exception.
     */
    INVALID_STATUS_CODE(-1);

    private final int code;

    StatusCode(int code) {
        this.code = code;
    }

    /**
     * The number as it appears in a reply header. An unknown number becomes INVALID_STATUS_CODE,
     * which gives -1 here, so the number actually sent is not kept.
     */
    public int getCode() {
        return code;
    }
}
