/*
 * Lets a thread die of an uncaught exception, so that the crash handling the application sets up
 * with ACRA builds a report, then checks the crash toast, the mail recipient and the report text.
 * KeepProcess is called by ACRA once the report is built. It copies the configuration and report
 * into the static fields and stops the kill. Those fields are set only at that point, so the test
 * must wait for the crashing thread to end before it reads them.
 */
package com.solvilio.mxconnect.logging;

import android.content.Context;
import android.os.Looper;

import com.solvilio.mxconnect.R;

import org.acra.ReportField;
import org.acra.builder.ReportBuilder;
import org.acra.config.ConfigUtils;
import org.acra.config.CoreConfiguration;
import org.acra.config.MailSenderConfiguration;
import org.acra.config.ReportingAdministrator;
import org.acra.data.CrashReportData;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * ACRA as MXConnectApplication configures it, on an uncaught exception in an app thread.
 */
@RunWith(RobolectricTestRunner.class)
public class CrashReportTest {

    /**
     * Written by ACRA on the crashing thread and read by the test thread, hence volatile; both
     * stay null until shouldKillApplication has run.
     */
    private static volatile CoreConfiguration config;
    private static volatile CrashReportData report;

    /**
     * ACRA's own hook (registered in META-INF/services): after the report, ACRA would kill the
     * process, which here is the test JVM. This keeps it alive and hands over the report.
     */
    public static class KeepProcess implements ReportingAdministrator {
        @Override
        public boolean shouldKillApplication(Context context, CoreConfiguration config, ReportBuilder builder, CrashReportData report) {
            CrashReportTest.config = config;
            CrashReportTest.report = report;
            // False keeps the test JVM running so the assertions below can execute.
            return false;
        }
    }

    @Test
    public void uncaughtExceptionGivesKeyValueReportForMailAndCrashToast() throws Exception {
        Thread crashing = new Thread(() -> {
            throw new IllegalStateException("reader gone");
        });
        crashing.start();
        // ACRA runs on the crashing thread; its toast holds it for the toast's length of clock time.
        for (int i = 0; i < 200 && crashing.isAlive(); i++) {
            // Advancing the main looper 500 ms at a time lets the toast's timer run out, and
            // join(50) gives the thread real time; at most 200 rounds, so 100 s of looper time and
            // 10 s of waiting.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            crashing.join(50);
        }
        // If ACRA has not finished within the 200 rounds, the test fails here rather than reading
        // null fields.
        assertFalse(crashing.isAlive());

        Context app = RuntimeEnvironment.getApplication();
        assertEquals(app.getString(R.string.crash_toast_text), ShadowToast.getTextOfLatestToast());
        assertEquals("support@company.example", ConfigUtils.getPluginConfiguration(config, MailSenderConfiguration.class).mailTo());
        // Renders the report with the configuration's own format and field order, newline between
        // fields and newline-tab inside multi-line values; the assertions expect FIELD=value
        // lines.
        String text = config.reportFormat().toFormattedString(report, config.reportContent(), "\n", "\n\t", false);
        // The stack trace field starts with the exception's class and message exactly as the
        // thread threw it.
        assertTrue(text, text.contains(ReportField.STACK_TRACE + "=java.lang.IllegalStateException: reader gone"));
        assertTrue(text, text.contains(ReportField.PACKAGE_NAME + "=" + app.getPackageName()));
    }
}
