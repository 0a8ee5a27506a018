/*
 * Factory methods that the provider classes call to build the service's core objects. Each shown
 * method constructs a new instance from its arguments and none caches, so whether instances are
 * shared depends on the callers.
 */
package com.solvilio.mxconnect.service.core;

import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.os.BatteryManager;

import com.solvilio.mxconnect.provider.BaseDataReader;
import com.solvilio.mxconnect.restrictions.AppConfigSource;
import com.solvilio.mxconnect.transfer.DownloadFactory;
import com.solvilio.mxconnect.transfer.command.DeviceCommand;
import com.solvilio.mxconnect.util.UriParser;
import com.google.gson.Gson;

public class ServiceModule {
    InstallController createController(Context context, DeviceSession deviceSession, BatteryMonitor batteryMonitor, AppConfigSource configSource, HistoryRecorder history, DownloadFactory downloadFactory, DeviceNotifier notifier)
    {
        // Only the context's Resources reach the controller, plus a new UriParser for each
        // controller.
        return new InstallController(context.getResources(), new UriParser(), deviceSession, batteryMonitor, configSource, history, downloadFactory, notifier);
    }

    BatteryMonitor createBatteryMonitor(Context context, BatteryManager batteryManager, DeviceSession deviceSession, DeviceNotifier notifier)
    {
        return new BatteryMonitor(context, batteryManager, deviceSession, notifier);
    }

    DeviceSession createDeviceSession()
    {
        return new DeviceSession();
    }

    HistoryRecorder createHistoryRecorder(Gson gson, BaseDataReader historyReader, HistoryRecorder.HistoryStore historyStore)
    {
        return new HistoryRecorder(gson, historyReader, historyStore);
    }

    HistoryRecorder.HistoryStore createHistoryStore(ContentResolver resolver, Gson gson)
    {
        // The ContentResolver-backed store, which writes history and update results as JSON.
        return new HistoryRecorder.ContentHistoryStore(resolver, gson);
    }

    DeviceCommand createRepository(Context context, Gson gson)
    {
        // The command repository is rooted in the app's private files directory, taken from the
        // context.
        return new DeviceCommand(context.getFilesDir(), gson);
    }

    DeviceNotifier createNotifier(Context context, NotificationManager notifications)
    {
        return new DeviceNotifier(context, notifications);
    }
}
