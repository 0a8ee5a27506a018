/*
 * Chooses how to start a service by API level, so callers need not check the version themselves.
 */
package com.solvilio.mxconnect.util;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * Starts a service that goes to the foreground: Android 8 and later allow that from the
 * background only through startForegroundService.
 */
public final class ServiceStarter {
    private ServiceStarter() {
    }

    public static void start(Context context, Intent intent) {
        // From API 26 the started service must then call startForeground soon after it starts, as
        // Android requires for this call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }
}
