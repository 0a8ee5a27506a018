package com.solvilio.mxconnect.exception;

/**
 * The exception that is thrown when there is no reader available to perform the requested action.
 */
public class ReaderNotAvailableException extends Exception {
}
