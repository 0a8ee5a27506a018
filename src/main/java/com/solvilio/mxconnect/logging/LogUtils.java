package com.solvilio.mxconnect.logging;

import android.util.Log;

/**
 * Static helper methods used by the logging classes.
 */

public class LogUtils {

    /**
     * Checks that the specified object reference is not {@code null}. This
     * method is designed primarily for doing parameter validation in methods
     * and constructors, as demonstrated below:
     * <blockquote><pre>
     * public Foo(Bar bar) {
     *     this.bar = requireNonNull(bar);
     * }
     * </pre></blockquote>
     *
     * @param obj the object reference to check for nullity
     * @param <T> the type of the reference
     * @return {@code obj} if not {@code null}
     * @throws NullPointerException if {@code obj} is {@code null}
     */
    public static <T> T requireNonNull(T obj) {
        if (obj == null) throw new NullPointerException();
        return obj;
    }

    /**
     * Returns true iff <code>a</code> is equal to <code>b</code>.
     * Null-safe.
     */
    public static boolean contentEquals(CharSequence a, CharSequence b) {
        if (a == b) return true;        // including both are null
        if (a == null || b == null) return false;
        int length = a.length();
        // Comparing lengths first keeps the charAt loop below in range for both sequences.
        if (length != b.length()) return false;

        // Strings compare with equals. Any other mix compares char by char, so a String and a
        // StringBuilder with the same chars are equal.
        if (a instanceof String && b instanceof String) {
            return a.equals(b);
        } else {
            for (int i = 0; i < length; i++) {
                if (a.charAt(i) != b.charAt(i)) return false;
            }
        }
        return true;
    }

    /**
     * Both null and a zero-length sequence count as empty.
     */
    public static boolean isEmpty(CharSequence str) {
        if (str == null || str.length() == 0)
            return true;
        else
            return false;
    }

    /**
     * Returns a human-readable description of the log level.
     *
     * @param priority A constant from {@link android.util.Log}
     */
    public static String priorityName(int priority) {
        // Any value outside the android.util.Log level constants gives "UNKNOWN".
        switch (priority) {
            case Log.VERBOSE:
                return "VERBOSE";
            case Log.DEBUG:
                return "DEBUG";
            case Log.INFO:
                return "INFO";
            case Log.WARN:
                return "WARN";
            case Log.ERROR:
                return "ERROR";
            case Log.ASSERT:
                return "ASSERT";
            default:
                return "UNKNOWN";
        }
    }
}
