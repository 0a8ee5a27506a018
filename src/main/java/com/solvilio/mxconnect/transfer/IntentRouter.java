/*
 * Translates incoming Intents into reader work. executeAction rebuilds an Intent from the mxAction
 * and mxUri extras on a background task, caches content URIs, and hands the result back on the
 * caller's thread. createHandler maps an action string to the IntentHandler subclass that runs it.
 * The static DownloadFactory is shared by all calls: setDownloadFactory must run before firmware
 * or configuration actions are handled, and completeDownload forwards finished downloads to it.
 */
package com.solvilio.mxconnect.transfer;

import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import app.log.Log2;

import java.io.IOException;

public class IntentRouter
{
    /**
     * Static and unset by default. createHandler uses it for FIRMWARE_UPGRADE and CONFIG_UPLOAD,
     * and completeDownload ignores calls while it is null.
     */
    private static DownloadFactory downloadFactory;

    public interface Callback
    {
        void onComplete(Intent intent, Throwable err);
    }

    public static void executeAction(Intent intent, ContentUriCache cache, Callback callback) {
        Uri contentUri = intent.getParcelableExtra("mxUri");
        String mxAction = intent.getStringExtra("mxAction");

        // Created on the calling thread, which therefore needs a Looper; the callback is posted
        // back to that thread.
        Handler handler = new Handler();
        // Without an mxAction extra nothing runs and the callback is never called.
        if (mxAction != null) {
            AsyncTask.execute(() ->
            {
                Intent mxIntent = new Intent(mxAction, contentUri);
                // SEND_DMCC keeps all the original extras so the dmcc text and ids reach
                // createHandler. Every other action carries only verbose, defaulting to Log.DEBUG.
                if ("com.solvilio.mxconnect.action.SEND_DMCC".equals(mxAction) && intent.getExtras() != null) {
                    mxIntent.putExtras(intent.getExtras());
                } else {
                    mxIntent.putExtra("verbose", intent.getIntExtra("verbose", Log.DEBUG));
                }
                Throwable err = null;
                // A failure to cache the content URI is passed to the callback alongside the
                // rebuilt Intent rather than stopping it.
                if (contentUri != null && ContentUriCache.isContentUri(contentUri)) {
                    try {
                        cache.cacheContent(contentUri);
                    } catch (Exception e) {
                        err = e;
                        Log2.error(err, "Error saving content URI object");
                    }
                }

                Throwable finalErr = err;
                handler.post(() -> callback.onComplete(mxIntent, finalErr));
            });
        }
    }

    public static IntentHandler createHandler(Resources resources, Intent intent, HandlerListener<Intent> listener)
            throws IOException
    {
        String intentAction = intent.getAction();
        Log2.debug("Handling intent %s", intent.getAction());

        // Stays null for a null or unknown action, and the caller then gets null back.
        IntentHandler command = null;
        if (intentAction != null) {
            switch (intentAction) {
                case "com.solvilio.mxconnect.query.BATTERY_CHARGE":
                    command = new DmccCommandNotifier(resources, intent, "GET BATTERY.CHARGE",
                            "com.solvilio.mxconnect.response.BATTERY_CHARGE", null);
                    break;
                case "com.solvilio.mxconnect.query.DEVICE_TYPE":
                    command = new DmccCommandNotifier(resources, intent, "GET DEVICE.TYPE",
                            "com.solvilio.mxconnect.response.DEVICE_TYPE", null);
                    break;
                case "com.solvilio.mxconnect.action.BEEP":
                    command = new DefaultNotifier(resources, intent,"BEEP 1 1");
                    break;
                case "com.solvilio.mxconnect.action.START_SCANNING":
                    command = new DefaultNotifier(resources, intent,"TRIGGER ON");
                    break;
                case "com.solvilio.mxconnect.action.STOP_SCANNING":
                    command = new DefaultNotifier(resources, intent,"TRIGGER OFF");
                    break;
                case "com.solvilio.mxconnect.action.SEND_DMCC":
                    String dmcc = intent.getStringExtra("dmcc");
                    if (dmcc == null) {
                        throw new IllegalArgumentException("dmcc String Extra must be specified for this operation");
                    }

                    String senderApplicationId = intent.getStringExtra("sender_application_id");
                    // -1 marks a missing command_id and becomes a null request id, so -1 cannot
                    // serve as a real id.
                    long requestId = intent.getLongExtra("command_id", -1L);
                    command = new DmccCommandNotifier(resources, intent, dmcc, requestId == -1L ? null : requestId,
                            "com.solvilio.mxconnect.response.SEND_DMCC", senderApplicationId);
                    break;
                case "com.solvilio.mxconnect.action.FIRMWARE_UPGRADE":
                    // The data URI is what the download factory loads the firmware from, so the
                    // upgrade cannot start without it.
                    if (intent.getData() == null) {
                        throw new IllegalArgumentException("Intent.Data must be specified for this operation");
                    }

                    // Requires setDownloadFactory to have been called, since the factory is
                    // dereferenced here.
                    DownloadTask<?> localSource = downloadFactory.createDownload(intent.getData());
                    command = new FirmwareUpgradeCommand(resources, intent, localSource);
                    break;
                case "com.solvilio.mxconnect.action.CONFIG_UPLOAD":
                    if (intent.getData() == null) {
                        throw new IllegalArgumentException("Intent.Data must be specified for this operation");
                    }

                    // localSource is reused from the firmware case because the switch cases share
                    // one scope.
                    localSource = downloadFactory.createDownload(intent.getData());
                    command = new ConfigUploadNotifier(resources, intent, localSource);
                    break;
            }
        }

        if (command != null) {
            // Set only once a handler exists; IntentHandler stores the listener weakly.
            command.setListener(listener);
        }

        return command;
    }

    public static String[] getSupportedActions() {
        return new String[] {
                "com.solvilio.mxconnect.action.START_SCANNING",
                "com.solvilio.mxconnect.action.STOP_SCANNING",
                "com.solvilio.mxconnect.action.BEEP",
                "com.solvilio.mxconnect.query.DEVICE_TYPE",
                "com.solvilio.mxconnect.query.BATTERY_CHARGE",
                "com.solvilio.mxconnect.action.FIRMWARE_UPGRADE",
                "com.solvilio.mxconnect.action.CONFIG_UPLOAD"
        };
    }

    public static void completeDownload(long id, String localUri) {
        if (downloadFactory != null) {
            downloadFactory.completeDownload(id, localUri);
        }
    }

    public static void setDownloadFactory(DownloadFactory factory) {
        downloadFactory = factory;
    }
}
