/*
 * Starts the service for broadcasts carrying the SEND_DMCC action string, passing that action and
 * the intent's extras bundle. A null intent or any other action is ignored.
 */
package com.solvilio.mxconnect;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.solvilio.mxconnect.service.MXConnectService;
import com.solvilio.mxconnect.util.ServiceStarter;

/**
 * Passes intents with Android DMCC commands up to the service.
 */
public class DmccIntentReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null && "com.solvilio.mxconnect.action.SEND_DMCC".equals(intent.getAction())) {
            // The extras may be null when the sender attached none; they are passed along here
            // without change.
            ServiceStarter.start(
                    context,
                    MXConnectService.createServiceIntentWithBundle(
                            context,
                            intent.getAction(),
                            intent.getExtras()));
        }
    }
}
