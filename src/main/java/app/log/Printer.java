/*
 * Target that writes one already formatted line at a priority with an optional tag.
 */
package app.log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public interface Printer {
    void log(int priority, @Nullable String tag, @NonNull String message);
}
