/*
 * The three states a notification status can be in: running, failed or done.
 */
package com.solvilio.mxconnect.transfer;

/**
 * State of a notification status.
 */
public enum StateType {
    InProgress,
    Error,
    Complete
}
