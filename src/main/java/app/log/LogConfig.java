/*
 * Implements Sink by drawing each log call as a bordered box through a LogcatPrinter. Every row
 * goes out with the same priority and combined tag. The Builder fixes all settings at build time
 * in final fields, and only the thread name and stack trace are read per call. log writes the top
 * border, an optional thread row, the caller frames from logMethods, the message rows and then the
 * bottom border, in that order.
 */
package app.log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * The Sink that SinkTree wraps for logcat. Each message is printed as a box, one logcat line per
 * row: the thread name (when showThreadInfo), the methodCount calling methods starting
 * methodOffset frames above the Log2 call (outermost first), then the message lines.
 */
public class LogConfig implements Sink {

    /**
     * Sixty-four NUL chars are replaced with box-drawing horizontals. Each border puts its corner
     * glyph in front, for 65 characters in all.
     */
    private static final String DIVIDER = new String(new char[64]).replace('\0', '\u2500');
    private static final String TOP_BORDER = '\u250C' + DIVIDER;
    private static final String MIDDLE_BORDER = '\u251C' + new String(new char[64]).replace('\0', '\u2504');
    private static final String BOTTOM_BORDER = '\u2514' + DIVIDER;
    private static final String HORIZONTAL_LINE = "\u2502 ";
    /** Frames of classes in this package are the logging calls themselves, not the caller. */
    private static final String LOG_PACKAGE = Log2.class.getName().substring(0, Log2.class.getName().lastIndexOf('.') + 1);

    private final boolean showThreadInfo;
    private final int methodOffset;
    private final int methodCount;
    private final String tag;
    private final Printer printer = new LogcatPrinter();

    private LogConfig(Builder builder) {
        showThreadInfo = builder.showThreadInfo;
        methodOffset = builder.methodOffset;
        methodCount = builder.methodCount;
        tag = builder.tag;
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public void log(int priority, @Nullable String onceOnlyTag, @NonNull String message) {
        // A null message throws before any row is printed, so no half box appears.
        Preconditions.checkNotNull(message);
        // A per-call tag is appended to the configured one: "MXConnect-Usb".
        String tag = Preconditions.isEmpty(onceOnlyTag) || this.tag.equals(onceOnlyTag) ? this.tag : this.tag + "-" + onceOnlyTag;

        printer.log(priority, tag, TOP_BORDER);
        if (showThreadInfo) {
            printer.log(priority, tag, HORIZONTAL_LINE + "Thread: " + Thread.currentThread().getName());
            printer.log(priority, tag, MIDDLE_BORDER);
        }
        logMethods(priority, tag);
        // Splits on LF or CRLF. split drops trailing empty lines, and an empty message still
        // prints one empty row.
        for (String line : message.split("\r?\n")) {
            printer.log(priority, tag, HORIZONTAL_LINE + line);
        }
        printer.log(priority, tag, BOTTOM_BORDER);
    }

    private void logMethods(int priority, String tag) {
        StackTraceElement[] trace = Thread.currentThread().getStackTrace();
        int start = 0;
        // Keeps the last matching index. Index 0 is the innermost call, so this is the outermost
        // app.log frame, and start then points at the frame that called into logging. Example:
        // frames 2 to 5 in app.log give start 6. With no match, start stays 0.
        for (int i = 0; i < trace.length; i++) {
            if (trace[i].getClassName().startsWith(LOG_PACKAGE)) {
                start = i + 1;
            }
        }
        start += methodOffset;
        // Example: 20 frames, start 6 and methodCount 2 give count 2, and frames 7 then 6 are
        // printed, the direct caller last with the deepest indent. Zero or fewer means no method
        // rows and no middle border.
        int count = Math.min(methodCount, trace.length - start);
        if (count <= 0) {
            return;
        }
        String indent = "";
        for (int i = start + count - 1; i >= start; i--) {
            StackTraceElement element = trace[i];
            String className = element.getClassName();
            printer.log(priority, tag, HORIZONTAL_LINE + indent + className.substring(className.lastIndexOf('.') + 1)
                    + "." + element.getMethodName() + " (" + element.getFileName() + ":" + element.getLineNumber() + ")");
            indent += "   ";
        }
        printer.log(priority, tag, MIDDLE_BORDER);
    }

    public static class Builder {
        private boolean showThreadInfo = true;
        private int methodOffset = 0;
        private int methodCount = 2;
        private String tag = "NO_TAG";

        private Builder() {
        }

        public Builder setShowThreadInfo(boolean showThreadInfo) {
            this.showThreadInfo = showThreadInfo;
            return this;
        }

        public Builder setMethodOffset(int methodOffset) {
            this.methodOffset = methodOffset;
            return this;
        }

        public Builder setMethodCount(int methodCount) {
            this.methodCount = methodCount;
            return this;
        }

        public Builder setTag(@NonNull String tag) {
            // Checked here so that log never meets a null configured tag in this.tag.equals.
            this.tag = Preconditions.checkNotNull(tag);
            return this;
        }

        public LogConfig build() {
            return new LogConfig(this);
        }
    }
}
