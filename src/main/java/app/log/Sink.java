/*
 * Receiver for a formatted log line, wrapped into the Tree chain by SinkTree.
 */
package app.log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public interface Sink {
    void log(int priority, @Nullable String tag, @NonNull String message);
}
