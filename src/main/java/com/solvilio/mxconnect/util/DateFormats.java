/*
 * Supplies two shared date-time formatters, each built on first use and then reused; the ISO-style
 * one backs both LocalDateTime JSON adapters.
 */
package com.solvilio.mxconnect.util;

import org.threeten.bp.format.DateTimeFormatter;

/**
 * Lazily created, cached date formatters.
 */
public class DateFormats {
    private static DateTimeFormatter isoFormatter;
    private static DateTimeFormatter dotFormatter;

    public static DateTimeFormatter getIsoFormatter() {

        if (isoFormatter == null) {
            isoFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
        }

        return isoFormatter;
    }

    public static DateTimeFormatter getDotFormatter() {

        // Same fields as the ISO pattern, with dots in the date and a space before the time.
        if (dotFormatter == null) {
            dotFormatter = DateTimeFormatter.ofPattern("yyyy.MM.dd HH:mm:ss");
        }

        return dotFormatter;
    }
}
