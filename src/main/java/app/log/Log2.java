/*
 * Static entry point that forwards every call to one shared DefaultLogDelegate held in a static
 * field. Messages logged before any tree is planted reach no tree, so trees should be planted
 * first, as the application does before its onCreate.
 */
package app.log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public final class Log2 {

    private static LogDelegate delegate = new DefaultLogDelegate();

    private Log2() {
    }

    public static void plant(@NonNull Tree tree) {
        Preconditions.checkNotNull(tree);
        delegate.plant(tree);
    }

    public static void logObject(@Nullable final Object object) {
        delegate.logObject(object);
    }

    public static void debug(String message, Object... args) {
        delegate.debug(message, args);
    }

    public static void error(Throwable t, String message, Object... args) {
        delegate.error(t, message, args);
    }

    public static void info(String message, Object... args) {
        delegate.info(message, args);
    }

    public static void warn(String message, Object... args) {
        delegate.warn(message, args);
    }
}
