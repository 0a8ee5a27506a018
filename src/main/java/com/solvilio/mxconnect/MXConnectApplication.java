/*
 * Application entry that sets up crash reporting and logging in attachBaseContext, then builds the
 * injection graph and records the package name in onCreate. Static helpers expose the graph and
 * build content URIs from the package name. Because attachBaseContext runs first, the logging
 * trees are already planted while the graph is built. getGraph returns null until onCreate has
 * built the graph.
 */
package com.solvilio.mxconnect;

import android.app.Application;
import android.content.Context;
import android.net.Uri;

import app.about.view.AboutInfo;
import app.log.Log2;
import app.log.LogConfig;
import app.log.SinkTree;

import com.solvilio.mxconnect.logging.CsvLogger;
import com.solvilio.mxconnect.logging.LoggerAdapter;
import com.solvilio.mxconnect.service.core.ServiceModule;
import com.jakewharton.threetenabp.AndroidThreeTen;

import org.acra.ACRA;
import org.acra.annotation.AcraCore;
import org.acra.annotation.AcraMailSender;
import org.acra.annotation.AcraToast;
import org.acra.data.StringFormat;

@AcraCore(reportFormat = StringFormat.KEY_VALUE_LIST)
@AcraMailSender(
        mailTo = "support@company.example",
        reportFileName = "com.solvilio.mxconnect_crash_report.txt")
@AcraToast(resText = R.string.crash_toast_text)
public class MXConnectApplication extends Application {

    private static AppComponent graph;
    /**
     * Holds the constant package name until onCreate stores getPackageName(); URIs built before
     * that use the constant.
     */
    private static String appPackage = AppConstants.packageName;


    public static AboutInfo createCopyrightInfo(Context context) {
        // The application context is passed on instead of the caller's, so an Activity given here
        // is not handed on.
        return new AboutInfo(context.getApplicationContext(),
                "Example Company",
                2017,
                2021);
    }

    public static Uri configUpdateResultUri() {
        return Uri.parse("content://" + historyAuthority() + "/" + "app_config_update_result");
    }

    public static String getAppPackage() {
        return appPackage;
    }

    public static AppComponent getGraph() {
        return graph;
    }

    public static Uri historyUri() {
        return Uri.parse("content://" + historyAuthority() + "/" + "history");
    }

    public static String historyAuthority() {
        return getAppPackage() + ".history";
    }

    public static String logsUri() {
        return "content://" + appPackage + ".log/logs/logs.csv";
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        ACRA.init(this);

        LogConfig.Builder sinkConfigBuilder = LogConfig.builder();
        sinkConfigBuilder.setShowThreadInfo(false);
        sinkConfigBuilder.setMethodOffset(0);
        sinkConfigBuilder.setMethodCount(7);
        sinkConfigBuilder.setTag("MXConnect");
        LogConfig sinkConfig = sinkConfigBuilder.build();

        CsvLogger.Builder csvLoggerBuilder = CsvLogger.builder(base);
        csvLoggerBuilder.setTag("MXConnect");
        CsvLogger csvLogger = csvLoggerBuilder.build();

        // The LogConfig built above serves as the Sink of the first tree; trees receive each
        // message in the order they are planted here.
        Log2.plant(new SinkTree(sinkConfig));
        Log2.plant(new LoggerAdapter(csvLogger));
    }

    @Override
    public void onCreate() {
        super.onCreate();

        ComponentRoot.Builder builder = ComponentRoot.builder();
        builder.setApplicationModule(new AppModule(this));
        builder.setUsbModule(new SessionTracker());
        builder.setServiceModule(new ServiceModule());
        builder.setSettingsModule(new RestrictionsModule());
        graph = builder.build();

        appPackage = getPackageName();
        AndroidThreeTen.init(this);
    }
}
