/*
 * Log destination: dispatch asks isLoggable first and calls log only if it returns true.
 */
package app.log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public interface Tree {
    void log(int priority, @Nullable String tag, @NonNull String message);

    boolean isLoggable(int priority, @Nullable String tag);
}
