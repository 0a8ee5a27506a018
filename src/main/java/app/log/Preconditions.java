/*
 * Small static helpers used by the logging classes: null and empty checks, plus conversion of
 * objects and throwables to text.
 */
package app.log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;

/**
 * Argument checks and text helpers for the logging classes.
 */
final class Preconditions {

    private Preconditions() {
    }

    static <T> T checkNotNull(@Nullable T obj) {
        if (obj == null) {
            throw new NullPointerException();
        }
        return obj;
    }

    static boolean isEmpty(@Nullable CharSequence str) {
        return str == null || str.length() == 0;
    }

    /**
     * "null" for null, the elements for an array of any kind (nested arrays included), else
     * toString().
     */
    @NonNull
    static String objectToString(@Nullable Object object) {
        // Wrapping in Object[] lets deepToString format any array type and nesting. int[]{1, 2}
        // gives "[[1, 2]]", which becomes "[1, 2]" once the outer brackets are cut, and null gives
        // "[null]", which becomes "null".
        String text = Arrays.deepToString(new Object[]{object});
        return text.substring(1, text.length() - 1);
    }

    /**
     * The throwable's printStackTrace text, causes included.
     */
    @NonNull
    static String getStackTraceString(@NonNull Throwable t) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        // Writes the full trace, causes and suppressed exceptions included, into the in-memory
        // writer, whose text is then returned.
        t.printStackTrace(pw);
        pw.flush();
        return sw.toString();
    }
}
