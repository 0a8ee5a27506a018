/*
 * Contract behind Log2: level methods take a format string and optional arguments, plant registers
 * a Tree, and logObject logs a single value.
 */
package app.log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public interface LogDelegate {

    void info(String message, Object... args);

    void error(Throwable t, String message, Object... args);

    void plant(@NonNull Tree tree);

    void logObject(@Nullable Object object);

    void warn(String message, Object... args);

    void debug(String message, Object... args);
}
