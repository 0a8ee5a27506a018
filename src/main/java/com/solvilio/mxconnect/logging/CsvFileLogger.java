/*
 * Printer whose nested CsvWriteHandler appends each message, passed as a String in msg.obj, to
 * logs.csv inside a given directory on the handler's looper thread. For each message the handler
 * creates the directory if it is missing and deletes the file if it has reached maxFileSize bytes.
 * It then opens the file in append mode, writes the message, flushes and closes it, so no writer
 * stays open between messages. Logging restarts in an empty file instead of rotating to a new one.
 */
package com.solvilio.mxconnect.logging;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class CsvFileLogger extends app.log.HandlerPrinter {
    public  CsvFileLogger(Handler handler) {
        super(handler);
    }

    public static class CsvWriteHandler extends Handler {
        private final String logDirectory;
        private final int maxFileSize;

        public CsvWriteHandler(Looper looper, String logDirectory, int maxFileSize) {
            // The looper is checked inside the super call because super must be the first
            // statement in the constructor.
            super(LogUtils.requireNonNull(looper));
            LogUtils.requireNonNull(logDirectory);
            this.logDirectory = logDirectory;
            this.maxFileSize = maxFileSize;
        }

        private File resolveLogFile(String directory, String filename) {
            File logdir = new File(directory);

            if (!logdir.exists()) {
                logdir.mkdirs();
            }
            File logfile = new File(logdir, filename + ".csv");

            // The size is checked before writing. With maxFileSize 1000, a 1000-byte file is
            // deleted, but a 999-byte file is kept and appended to, so the file can grow past the
            // limit by one message.
            if (logfile.exists() && logfile.length() >= maxFileSize) {
                logfile.delete();
            }
            return logfile;
        }

        private void writeLine(FileWriter logwriter, String line) throws IOException {
            LogUtils.requireNonNull(logwriter);
            LogUtils.requireNonNull(line);

            // Nothing is added to the text, so each message must carry its own line ending.
            logwriter.append(line);
        }

        @Override
        public void handleMessage(Message msg) {
            // msg.obj must be a String or this cast throws ClassCastException. A null obj makes
            // writeLine throw NullPointerException, which the IOException catch does not handle.
            String message = (String) msg.obj;
            File logfile = resolveLogFile(logDirectory, "logs");
            FileWriter logwriter = null;

            try {
                logwriter = new FileWriter(logfile, true);
                writeLine(logwriter, message);
                logwriter.flush();
                logwriter.close();
            } catch (IOException e) {
                Log.w("MXCONNECTLOGGER", "error writing to logfile " + logfile, e);
                if (null != logwriter) {
                    try {
                        logwriter.flush();
                        logwriter.close();
                    } catch (IOException e1) {}
                }
            }
        }
    }
}
