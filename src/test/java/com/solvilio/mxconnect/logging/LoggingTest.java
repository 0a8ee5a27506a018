/*
 * Sends log calls through HandlerLogger and Log2 and checks both outputs. Robolectric's ShadowLog
 * records the logcat lines under the tag MXConnect. The CSV file is read back through the content
 * resolver at logsUri(). indexOf finds one message line, and the box lines around it are then
 * checked by offset. The CSV is written on its own thread, so every CSV check goes through
 * readLog, which polls until the expected text shows up.
 */
package com.solvilio.mxconnect.logging;

import android.app.Application;
import android.net.Uri;
import android.util.Log;

import com.solvilio.mxconnect.HandlerLogger;
import com.solvilio.mxconnect.MXConnectApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import app.log.Log2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The trees MXConnectApplication plants: LogConfig's box in logcat and CsvLogger's CSV file,
 * read back through the FileProvider at logsUri().
 */
@RunWith(RobolectricTestRunner.class)
public class LoggingTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void logCallReachesLogcatAndTheCsvFileAtLogsUri() throws Exception {
        // The output line starts with the logger's tag and the bracketed category; the literal
        // percent sign passes through unformatted.
        new HandlerLogger("DMSDK", true).log("Usb", "attached 100%");

        List<ShadowLog.LogItem> items = ShadowLog.getLogsForTag("MXConnect");
        int i = indexOf(items, "\u2502 DMSDK [Usb] attached 100%");
        // The box puts the caller (HandlerLogger.log with file and line) two lines above the
        // message and a divider directly above it. The bottom border comes right after.
        assertEquals(Log.INFO, items.get(i).type);
        assertTrue(items.get(i - 1).msg.startsWith("\u251C\u2504"));
        assertTrue(items.get(i - 2).msg, items.get(i - 2).msg.matches("\u2502 +HandlerLogger\\.log \\(HandlerLogger\\.java:\\d+\\)"));
        assertTrue(items.get(i + 1).msg.startsWith("\u2514\u2500"));

        String csv = readLog("attached 100%");
        // One CSV row is a number, a yyyy.MM.dd HH:mm:ss.SSS timestamp, level, tag and message,
        // ended by CRLF; (?s) lets the surrounding .* span other rows.
        assertTrue(csv, csv.matches("(?s).*\\d+,\\d{4}\\.\\d\\d\\.\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3},INFO,MXConnect,DMSDK \\[Usb\\] attached 100%\r\n.*"));
    }

    @Test
    public void formatArgumentsAndStackTraceReachBothOutputs() throws Exception {
        // Format arguments are filled in before output, so "%s, %d" becomes "CONFIG, 12".
        Log2.debug("sent %s, %d bytes", "CONFIG", 12);
        Log2.error(new IllegalStateException("no \"reader\""), "failed %d", 3);

        List<ShadowLog.LogItem> items = ShadowLog.getLogsForTag("MXConnect");
        assertEquals(Log.DEBUG, items.get(indexOf(items, "\u2502 sent CONFIG, 12 bytes")).type);
        // The error line joins the message and the exception's toString with " : ", and the next
        // logcat line is the first stack frame, inside this test method.
        int i = indexOf(items, "\u2502 failed 3 : java.lang.IllegalStateException: no \"reader\"");
        assertTrue(items.get(i + 1).msg.startsWith("\u2502 \tat " + getClass().getName() + ".formatArguments"));

        // Fields with a comma, quote or line break are quoted, so the stack trace stays one field.
        String csv = readLog("failed 3");
        // The comma inside the message forces the field into quotes.
        assertTrue(csv, csv.contains(",DEBUG,MXConnect,\"sent CONFIG, 12 bytes\"\r\n"));
        // Inner quotes are doubled. The stack trace follows after the platform line separator
        // inside the same quoted field, while rows themselves end in CRLF.
        assertTrue(csv, csv.contains(",ERROR,MXConnect,\"failed 3 : java.lang.IllegalStateException: no \"\"reader\"\""
                + System.lineSeparator() + "\tat " + getClass().getName() + ".formatArguments"));
    }

    @Test
    public void csvFileStartsOverPastItsSizeCap() throws Exception {
        // The same files/logs/logs.csv that logsUri() serves.
        File file = new File(app.getFilesDir(), "logs/logs.csv");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Exactly MAX_FILE_SIZE zero bytes puts the file at its cap before any log call.
            out.write(new byte[CsvLogger.MAX_FILE_SIZE]);
        }
        Log2.info("first after the cap");
        Log2.info("second after the cap");

        String csv = readLog("second after the cap");
        // Anchored with no leading .*: the file must hold only the two new rows. That shows the
        // zeros were dropped and the second row did not trigger another restart.
        assertTrue(csv, csv.matches("\\d+,[^\r\n]*,INFO,MXConnect,first after the cap\r\n\\d+,[^\r\n]*second after the cap\r\n"));
    }

    /**
     * Returns the first exact match and throws instead of returning -1, so callers can use i - 1
     * and i + 1 directly.
     */
    private static int indexOf(List<ShadowLog.LogItem> items, String msg) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).msg.equals(msg)) {
                return i;
            }
        }
        throw new AssertionError("not in logcat: " + msg);
    }

    /** The CSV log through the content resolver, once it holds the text (written on its own thread). */
    private String readLog(String text) throws Exception {
        String csv = "";
        // Up to 100 tries 50 ms apart, about 5 s. The stream is reopened each round because the
        // file keeps growing.
        for (int i = 0; i < 100 && !csv.contains(text); i++) {
            Thread.sleep(50);
            try (InputStream in = app.getContentResolver().openInputStream(Uri.parse(MXConnectApplication.logsUri()))) {
                csv = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            } catch (FileNotFoundException notYet) {
                // not written yet
            }
        }
        // The failure message shows whatever was last read, possibly empty if the file never
        // appeared.
        if (!csv.contains(text)) {
            fail("not in the CSV log: " + text + "\n" + csv);
        }
        return csv;
    }
}
