/*
 * Adapts a Sink to the Tree interface so that it can be planted.
 */
package app.log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class SinkTree implements Tree {

    private final Sink delegate;

    public SinkTree(Sink sink) {
        Preconditions.checkNotNull(sink);
        delegate = sink;
    }

    @Override
    public void log(int priority, @Nullable String tag, @NonNull String message) {
        delegate.log(priority, tag, message);
    }

    @Override
    public boolean isLoggable(int priority, @Nullable String tag) {
        // Accepts every priority and tag, so any filtering is up to the sink.
        return true;
    }
}
