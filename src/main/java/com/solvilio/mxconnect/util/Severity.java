package com.solvilio.mxconnect.util;

/**
 * Represents the severity levels.
 */
public enum Severity {
    VERY_HIGH,
    HIGH,
    LOW,
    VERY_LOW,
    /**
     * Ordinal and compareTo follow this declaration order, with CRITICAL last.
     */
    CRITICAL
}
