package com.solvilio.mxconnect.util;

/**
 * Lazily created, cached date formatters.
 */
public class DateFormats {
    /**
     * Each formatter is built on first use and then reused.
     */
    private static h.a.a.v.c_2 isoFormatter;
    private static h.a.a.v.c_2 dotFormatter;

    public static h.a.a.v.c_2 getIsoFormatter() {

        if (isoFormatter == null) {
            // This pattern has no zone offset and no fractional seconds.
            isoFormatter = h.a.a.v.c_2.i("yyyy-MM-dd'T'HH:mm:ss");
        }

        return isoFormatter;
    }

    public static h.a.a.v.c_2 getDotFormatter() {

        if (dotFormatter == null) {
            dotFormatter = h.a.a.v.c_2.i("yyyy.MM.dd HH:mm:ss");
        }

        return dotFormatter;
    }
}
