/*
 * Fans log calls out to a list of planted Tree objects. Each level method formats its message,
 * takes and clears the calling thread's tag, and passes the result to dispatch. dispatch appends
 * any throwable's stack trace and hands the text to every tree whose isLoggable accepts it. plant,
 * logInternal and dispatch all lock this instance, so adding a tree never overlaps a loop over the
 * list. Trees are called in the order they were planted, and a tree planted twice receives each
 * message twice.
 */
package app.log;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

class DefaultLogDelegate implements LogDelegate {

    private final List<Tree> trees = new ArrayList<>();
    private final ThreadLocal<String> tag = new ThreadLocal<>();

    @NonNull
    private String formatMessage(@NonNull String message, Object[] args) {
        // With no arguments the text is returned untouched, so a lone % in it is not read as a
        // format specifier; with "count %d" and args {3} the result is "count 3".
        return (args == null || args.length == 0) ? message : String.format(message, args);
    }

    @Override
    public void info(String message, Object... args) {
        logInternal(Log.INFO, null, message, args);
    }

    @Override
    public void error(Throwable t, String message, Object... args) {
        logInternal(Log.ERROR, t, message, args);
    }

    @Override
    public synchronized void plant(@NonNull final Tree tree) {
        Preconditions.checkNotNull(tree);
        trees.add(tree);
    }

    @Override
    public void logObject(@Nullable final Object object) {
        logInternal(Log.DEBUG, null, Preconditions.objectToString(object));
    }

    @Override
    public void warn(String message, Object... args) {
        logInternal(Log.WARN, null, message, args);
    }

    @Override
    public void debug(String message, Object... args) {
        logInternal(Log.DEBUG, null, message, args);
    }

    /**
     * Returns the tag set for the current thread and removes it, so a tag applies to one log call
     * only.
     */
    private String popTag() {
        String tag = this.tag.get();
        if (tag != null) {
            this.tag.remove();
            return tag;
        }
        return null;
    }

    private synchronized void logInternal(int logPriority, @Nullable Throwable t,
                                          String message, Object... args) {
        Preconditions.checkNotNull(message);
        String tag = popTag();
        message = formatMessage(message, args);
        dispatch(logPriority, tag, message, t);
    }

    public synchronized void dispatch(int priority, @Nullable String tag, @Nullable String message, @Nullable Throwable t) {
        if (t != null && message != null) {
            // With message "save failed" and a throwable, trees receive "save failed : " followed
            // by the stack trace text.
            message += " : " + Preconditions.getStackTraceString(t);
        }
        if (t != null && message == null) {
            message = Preconditions.getStackTraceString(t);
        }
        if (Preconditions.isEmpty(message)) {
            message = "Empty/NULL log message";
        }

        for (Tree tree : trees) {
            if (tree.isLoggable(priority, tag)) {
                tree.log(priority, tag, message);
            }
        }
    }
}
