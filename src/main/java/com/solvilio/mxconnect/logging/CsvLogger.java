/*
 * Turns each log call into one CSV line, quoting fields where needed, and passes it to a
 * CsvFileLogger whose handler runs on its own HandlerThread, so callers do not wait on file
 * writes. The tag set on the Builder heads every record, and the folder lies in the app's private
 * files directory.
 */
package com.solvilio.mxconnect.logging;

import android.content.Context;
import android.os.HandlerThread;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import app.log.Printer;
import app.log.Sink;

/**
 * Writes each message as one CSV record (epoch millis, date, level, tag, message) to
 * files/logs/logs.csv, the file that MXConnectApplication.logsUri() serves. The writing happens
 * on a background thread, through CsvFileLogger's handler; past MAX_FILE_SIZE bytes the file
 * starts over.
 */
public class CsvLogger implements Sink {

    /**
     * 500 KiB, that is 500 × 1024 = 512,000 bytes.
     */
    static final int MAX_FILE_SIZE = 500 * 1024;
    private static final String SEPARATOR = ",";
    private static final String NEW_LINE = "\r\n";

    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss.SSS", Locale.US);
    private final Printer printer;
    private final String tag;

    private CsvLogger(Builder builder) {
        // The thread is started before getLooper is called, since a HandlerThread hands out its
        // looper only once it runs; nothing here ever quits it.
        HandlerThread thread = new HandlerThread("CsvLogger");
        thread.start();
        printer = new CsvFileLogger(new CsvFileLogger.CsvWriteHandler(thread.getLooper(), builder.folder, MAX_FILE_SIZE));
        tag = builder.tag;
    }

    public static Builder builder(@NonNull Context context) {
        return new Builder(context);
    }

    @Override
    public void log(int priority, @Nullable String onceOnlyTag, @NonNull String message) {
        // A null message fails first. An empty per-call tag, or one equal to the configured tag,
        // leaves the configured tag alone, so "MXConnect" with "MXConnect" stays "MXConnect"
        // rather than becoming "MXConnect-MXConnect".
        LogUtils.requireNonNull(message);
        // A per-call tag is appended to the configured one: "MXConnect-Usb".
        String tag = LogUtils.isEmpty(onceOnlyTag) || LogUtils.contentEquals(this.tag, onceOnlyTag) ? this.tag : this.tag + "-" + onceOnlyTag;
        Date date = new Date();

        StringBuilder line = new StringBuilder();
        // The epoch millis needs no quoting, because a long holds no comma, quote or line break.
        line.append(date.getTime());
        line.append(SEPARATOR).append(field(dateFormat.format(date)));
        line.append(SEPARATOR).append(LogUtils.priorityName(priority));
        line.append(SEPARATOR).append(field(tag));
        line.append(SEPARATOR).append(field(message));
        // CRLF ends the record, as RFC 4180 asks, even though a quoted field may itself hold bare
        // line breaks.
        line.append(NEW_LINE);
        printer.log(priority, tag, line.toString());
    }

    /**
     * RFC 4180 quoting: a field with a comma, quote or line break is put in quotes, its quotes
     * doubled, so a multi-line stack trace stays one field.
     */
    private static String field(String value) {
        // For example, say "hi", ok becomes "say ""hi"", ok" because of its quotes and its comma,
        // while a plain word such as Usb stays as it is.
        if (value.contains(SEPARATOR) || value.contains("\"") || value.contains("\n") || value.contains("\r")) {
            return "\"" + value.replace("\"", "\"\"") + "\"";
        }
        return value;
    }

    public static class Builder {
        private final String folder;
        private String tag = "NO_TAG";

        private Builder(Context context) {
            // The folder log_paths.xml serves as "logs".
            folder = new File(context.getFilesDir(), "logs").getAbsolutePath();
        }

        public Builder setTag(@NonNull String tag) {
            this.tag = LogUtils.requireNonNull(tag);
            return this;
        }

        public CsvLogger build() {
            return new CsvLogger(this);
        }
    }
}
