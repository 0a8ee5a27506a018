/*
 * Runs a foreground Android service that owns the USB link to a reader and decides at any moment
 * whether that link carries the service's own DMCC session or is handed raw to one bound client.
 * Bytes read from USB arrive through handleReaderMessage and go either to dmsConnection or, as
 * message 102, to the client. ClientHandler writes the client's 102 bytes back to the reader.
 * Intents from onStartCommand and from broadcasts become IntentHandler jobs held in
 * pendingRequest; they are gated on battery charge, or saved in intentStore and replayed when DMCC
 * connects. Taking the reader back from a client always goes: notify the client, clear it, then
 * post a delayed ConnectTask, because ConnectTask refuses to connect while a client is registered.
 */
package com.solvilio.mxconnect.service;

import android.app.DownloadManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.Log;
import android.widget.Toast;

import app.log.Log2;

import com.solvilio.mxconnect.HandlerLogger;
import com.solvilio.mxconnect.MXConnectApplication;
import com.solvilio.mxconnect.R;
import com.solvilio.mxconnect.connection.CommandResult;
import com.solvilio.mxconnect.connection.DmccConnection;
import com.solvilio.mxconnect.service.core.BatteryMonitor;
import com.solvilio.mxconnect.service.core.DeviceNotifier;
import com.solvilio.mxconnect.service.core.DeviceSession;
import com.solvilio.mxconnect.service.core.HistoryRecorder;
import com.solvilio.mxconnect.service.core.InstallController;
import com.solvilio.mxconnect.usb.UsbDeviceDetector;
import com.solvilio.mxconnect.usb.UsbDeviceScanner;
import com.solvilio.mxconnect.usb.connection.ConnectionManager;
import com.solvilio.mxconnect.usb.connection.ConnectionState;
import com.solvilio.mxconnect.usb.connection.UsbAccessoryConnection;
import com.solvilio.mxconnect.usb.connection.UsbConnection;
import com.solvilio.mxconnect.usb.notify.HandlerNotifier;
import com.solvilio.mxconnect.usb.notify.NotifyEvent;
import com.solvilio.mxconnect.usb.error.UsbWriteException;
import com.solvilio.mxconnect.transfer.ContentUriCache;
import com.solvilio.mxconnect.transfer.DownloadFactory;
import com.solvilio.mxconnect.transfer.HandlerListener;
import com.solvilio.mxconnect.transfer.IntentHandler;
import com.solvilio.mxconnect.transfer.IntentRouter;
import com.solvilio.mxconnect.transfer.NotificationStatus;
import com.solvilio.mxconnect.transfer.StateType;
import com.solvilio.mxconnect.transfer.command.DeviceCommand;
import com.solvilio.mxconnect.util.Severity;
import com.solvilio.mxconnect.util.scheduling.ExponentialBackoff;
import com.solvilio.mxconnect.util.scheduling.HandlerTaskScheduler;
import com.solvilio.mxconnect.util.scheduling.RetryScheduler;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.HashMap;

public class MXConnectService extends Service implements HandlerListener<Intent>, InstallController.Listener {
    /**
     * Passed to startForeground; stopForeground(true) in stopInForeground removes whatever is
     * posted under this same id.
     */
    private static final int notificationId = -1100383595;
    /**
     * Monitor held only while UsbPermissionReceiver acts on a permission result.
     */
    private final Object lock = new Object();

    private String clientPackage;
    /**
     * Messenger of the single bound client. While it is non-null the reader link belongs to that
     * client, ConnectTask will not start DMCC, and USB bytes are forwarded to it whenever DMCC is
     * disconnected.
     */
    private Messenger client = null;
    /**
     * Set from the full_disconnect extra on each onStartCommand. Message 101 consumes it, forcing
     * a full reader disconnect, and resets it to false.
     */
    private boolean fullDisconnect = false;
    /**
     * Whether handler status and progress are shown as notifications; handleIntent recomputes it
     * from the verbose extra.
     */
    private boolean verbose = true;
    /**
     * Set when checkUsbDevices skipped connecting because UsbDeviceDetector.isMx1000Present
     * reported true. The next USB detach clears it and retries connectToReader.
     */
    private boolean dualConnectionIgnored = false;
    /**
     * Last progress value that got through the throttle in onProgress.
     */
    private float lastProgress = 0;
    /**
     * Tracks whether startForeground has run since the last stopInForeground.
     */
    private boolean inForeground = false;

    UsbManager usbManager;
    DownloadFactory downloadFactory;
    private ContentUriCache contentUriCache;
    UsbDeviceScanner usbDeviceLister;
    ConnectionManager readerConnection;
    DeviceSession dmsConnection;
    HistoryRecorder historyRecorder;
    DeviceCommand intentStore;
    BatteryMonitor batteryMonitor;
    InstallController installController;
    DeviceNotifier notifier;

    /**
     * The one IntentHandler job that is running or waiting for DMCC. Null means a new intent may
     * be started; handleBroadcastIntent ignores broadcasts while it is set.
     */
    private IntentHandler pendingRequest = null;

    private PendingIntent permissionIntent;
    private String pendingConnection;

    /**
     * Delayed DMCC connect posted through dmsConnection. It is kept so it can be removed before a
     * new one is posted, or when USB reports connected.
     */
    private ConnectTask connectTask;
    /**
     * Built in onCreate. onStartCommand resets its backoff whenever the reader is found
     * disconnected, so each start begins a fresh run of retries.
     */
    private RetryScheduler retryScheduler;

    /**
     * Callback wrapped in a new Handler for every USB connection, so that connection's NotifyEvent
     * messages reach handleReaderMessage.
     */
    Handler.Callback messageCallback = this::handleReaderMessage;

    private UsbPermissionReceiver permissionReceiver;
    private UsbDetachedReceiver detachReceiver;
    private DispatchReceiver dispatchReceiver;
    private CommandReceiver commandReceiver;
    private ShutdownReceiver shutdownReceiver;
    private DownloadReceiver downloadReceiver;

    /**
     * Posted by scheduleRetry. Each run rescans with checkUsbDevices, which may call
     * connectToReader again.
     */
    private Runnable readerRetryTask = new Runnable() {
        @Override
        public void run() {
            checkUsbDevices();
        }
    };

    /**
     * Returns true only when a retry was actually posted. Once the backoff reports it is past its
     * maximum delay, no more retries are posted, and every caller falls back to an error
     * notification or a stop.
     */
    private boolean scheduleRetry() {
        if (!retryScheduler.getBackoff().isPastMaxDelay()) {
            return retryScheduler.postIfDue(readerRetryTask);
        }

        return false;
    }

    /**
     * Runs once the DMCC session is up. Work is then chosen in priority order: a pending request
     * goes to the battery check unless its handler is already busy; otherwise a stored intent is
     * replayed; otherwise only the firmware version is queried.
     */
    private DmccConnection.ConnectedListener connectedListener = new DmccConnection.ConnectedListener() {
        @Override
        public void onConnected(DmccConnection connection) {
            Log2.logObject("DataManSystem.onConnected");

            dmsConnection.queryDeviceType();
            batteryMonitor.start();
            installController.reset();

            // setPackage scopes the broadcast so only the app's own package receives the status.
            sendBroadcast(new Intent("com.solvilio.mxconnect.status.DMS_CONNECTED")
                                  .setPackage(MXConnectApplication.getAppPackage()));

            if (pendingRequest != null) {
                if (!pendingRequest.isBusy()) {
                    queryBatteryCharge();
                }
            } else if (intentStore.hasStoredIntent()) {
                // A stored intent that fails to load is logged and dropped, and the firmware query
                // in the else branch does not run in that case.
                try {
                    handleIntent(intentStore.loadIntent());
                } catch (Exception e) {
                    Log2.logObject("Failed to load intent " + e.getMessage());
                    e.printStackTrace();
                }
            } else {
                installController.queryFirmwareVersion();
            }
        }
    };

    /**
     * When DMCC goes down, any pending job is cancelled and its notification removed, and the
     * install is cancelled. With a client bound, the raw link is now free for it, so it gets
     * message 1001. Without one, the service has no user left and stops.
     */
    private DmccConnection.DisconnectedListener disconnectedListener = new DmccConnection.DisconnectedListener() {
        @Override
        public void onDisconnected(DmccConnection connection) {
            Log2.logObject("DataManSystem.onDisconnected");

            dmsConnection.cancelTimeout();
            batteryMonitor.stop();

            sendBroadcast(new Intent("com.solvilio.mxconnect.status.DMS_DISCONNECTED")
                                  .setPackage(MXConnectApplication.getAppPackage()));

            if (pendingRequest != null) {
                notifier.cancelNotification();
                pendingRequest.cancel();
                pendingRequest = null;
            }

            installController.cancel();

            if (client != null) {
                sendConnectedToClient();
            } else {
                stopInForeground();
            }
        }
    };

    /**
     * Handles a DMCC connect or session failure. With a client bound, the link is handed to it
     * through message 1001. Without one, a retry is tried first. Only when no retry is posted is
     * the reader disconnected, the service stopped and a reconnect notification shown.
     */
    private DmccConnection.FailureListener errorListener = new DmccConnection.FailureListener() {
        @Override
        public void onFailure(DmccConnection connection, Exception error) {
            Log2.warn("DataManSystem.onConnectionError %s", error.toString());

            // The pending job is dropped here without calling cancel on it.
            pendingConnection = null;
            pendingRequest = null;

            batteryMonitor.stop();

            if (client != null) {
                sendConnectedToClient();
            } else if (!scheduleRetry()) {
                error.printStackTrace();
                readerConnection.disconnect();
                // After stopForeground, which removes the notification under the shared id.
                stopInForeground();
                notifier.showMessageWithAction(getString(R.string.notification_title_error),
                                               getString(R.string.notification_dms_error),
                                               getString(R.string.reconnect));
            }
        }
    };

    /**
     * Each receiver is unregistered only if it is registered, then nulled, so a second call does
     * nothing.
     */
    private void unregisterReceivers() {
        if (commandReceiver != null) {
            unregisterReceiver(commandReceiver);
            commandReceiver = null;
        }

        if (dispatchReceiver != null) {
            unregisterReceiver(dispatchReceiver);
            dispatchReceiver = null;
        }

        if (detachReceiver != null) {
            unregisterReceiver(detachReceiver);
            detachReceiver = null;
        }

        if (permissionReceiver != null) {
            unregisterReceiver(permissionReceiver);
            permissionReceiver = null;
        }

        if (shutdownReceiver != null) {
            unregisterReceiver(shutdownReceiver);
            shutdownReceiver = null;
        }

        if (downloadReceiver != null) {
            unregisterReceiver(downloadReceiver);
            downloadReceiver = null;
        }
    }

    /**
     * Removes the posted ConnectTask from dmsConnection and forgets it; does nothing when none is
     * posted.
     */
    private void cancelConnectTask() {
        if (connectTask != null) {
            dmsConnection.removeTask(connectTask);
            connectTask = null;
        }
    }

    /**
     * Used when a client registers while USB is up and DMCC is already disconnected. No disconnect
     * callback will come to inform the client, so it is sent 1001 directly.
     */
    private void resetConnection() {
        cancelConnectTask();
        sendConnectedToClient();
    }

    /**
     * Asks for permission on the first listed USB device, or on the first accessory only when
     * there are no devices. A request is made only when permission is missing. The answer arrives
     * as the permissionIntent broadcast handled by UsbPermissionReceiver.
     */
    private void requestUsbPermission() {
        HashMap<String, UsbDevice> devices = usbDeviceLister.getDevices();
        UsbAccessory[] accessories = usbDeviceLister.getAccessories();

        // Only the first device returned by the iterator is used, even when several are listed.
        if (devices.size() > 0 && devices.values().iterator().hasNext()) {
            UsbDevice device = devices.values().iterator().next();

            if (device != null && !usbManager.hasPermission(device)) {
                try {
                    usbManager.requestPermission(device, permissionIntent);
                } catch (SecurityException e) {
                    onUsbConnectionError(e);
                }
            }
        } else if (accessories.length > 0) {
            UsbAccessory accessory = accessories[0];

            if (accessory != null && !usbManager.hasPermission(accessory)) {
                usbManager.requestPermission(accessory, permissionIntent);
            }
        }
    }

    private void clearClient() {
        client = null;
    }

    /**
     * Moves the pending job into intentStore so it is replayed when DMCC next connects.
     * pendingRequest is cleared before saving, so a failed save loses the job after logging it.
     */
    private void savePendingRequest() {
        Intent intent = pendingRequest.getIntent();
        pendingRequest = null;

        try {
            intentStore.saveIntent(intent);
        } catch (Exception e) {
            Log2.logObject("Failed to save intent: " + e.getMessage());
        }
    }

    /**
     * Message 1001 tells the client the link is its to use. READER_LOCKED is broadcast only when
     * that message was delivered; with no client, sendToClient fails and nothing is broadcast.
     */
    private void sendConnectedToClient() {
        boolean sent = sendToClient(1001, null, client);

        if (sent) {
            broadcastReaderLocked();
            Log2.logObject("connecting registered client");
        }
    }

    /**
     * Replaces any earlier ConnectTask with one that runs after 1000 ms. The task itself checks
     * that no client has registered in the meantime.
     */
    private void scheduleConnectTask() {
        cancelConnectTask();

        connectTask = new ConnectTask(this);
        dmsConnection.postTask(connectTask, 1000);
    }

    /**
     * If a keyboard-mode reader is detected, no USB connection is opened; the mode is recorded and
     * shown instead. Otherwise the first device is connected, or else the first non-null
     * accessory. Both use messageCallback, so their events come back to handleReaderMessage.
     */
    private void connectToReader() {
        boolean autoConnect = false;
        boolean isKeyboard = UsbDeviceDetector.isKeyboardPresent(this);

        if (isKeyboard) {
            readerConnection.setKeyboardMode(true);
            notifier.showKeyboardMode();
            Log2.warn("MX Reader is in keyboard mode");
        } else {
            readerConnection.setKeyboardMode(false);
            Log2.logObject("connectToReader");

            try {
                HashMap<String, UsbDevice> devices = usbDeviceLister.getDevices();
                UsbAccessory[] accessories = usbDeviceLister.getAccessories();

                if (devices.size() > 0 && devices.values().iterator().hasNext()) {
                    UsbDevice device = devices.values().iterator().next();

                    if (device != null) {
                        autoConnect = true;
                        connectDevice(device, messageCallback);
                    }
                } else if (accessories.length > 0 && accessories[0] != null) {
                    autoConnect = true;
                    connectAccessory(accessories[0], messageCallback);
                }

                // Neither a device nor an accessory was found: the user gets a toast,
                // READER_NOT_AVAILABLE is broadcast and the service stops.
                if (!autoConnect) {
                    reportReaderUnavailable();
                }
            } catch (Exception e) {
                Log2.warn("Failed to connect to MX " + e.toString());

                // A failure to open the link is retried through the backoff. The error
                // notification appears only once retries are exhausted.
                if (!scheduleRetry()) {
                    notifier.showMessageWithAction(getString(R.string.notification_title_error),
                                                   getString(R.string.notification_connection_error),
                                                   getString(R.string.reconnect));
                }
            }
        }
    }

    /**
     * Message 1002 is sent before the client is dropped; with no client this does nothing.
     */
    private void notifyClientDisconnected() {
        if (client != null) {
            sendToClient(1002, null, client);
            clearClient();
        }
    }

    /**
     * Takes the reader back from a client. The order matters: ConnectTask returns early while
     * client is non-null, so the client must be cleared before the task runs 1000 ms later.
     */
    private void restartConnect() {
        notifyClientDisconnected();
        scheduleConnectTask();
    }

    /**
     * Grants read access on the logs URI to a fixed external package on every start; onDestroy
     * revokes it.
     */
    private void grantQuickSetupPermission() {
        grantUriPermission("com.solvilio.dataman.quicksetup", Uri.parse(MXConnectApplication.logsUri()),
                           Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }

    /**
     * Turns a service intent into an IntentHandler and picks how to run it. SEND_DMCC starts at
     * once on the current device. Otherwise, a connected DMCC sends the job through the battery
     * check. A bound client is pushed off the reader so DMCC can connect and pick the job up. With
     * neither, the intent is stored and connectedListener replays it.
     */
    private void handleIntent(Intent intent) {
        // Without a verbose extra the level is Log.DEBUG, which is 3; 3 & 1 is 1, so notifications
        // stay on. An extra of Log.INFO, which is 4, gives 0 and turns them off.
        int logLevel = intent.getIntExtra("verbose", Log.DEBUG);

        IntentHandler handler = null;

        try {
            handler = IntentRouter.createHandler(getResources(), intent, this);
        } catch (IOException e) {
            Log2.warn("Failed to handle Intent: %s", e);

            sendBroadcast(new Intent("com.solvilio.mxconnect.response.FILE_ERROR")
                                  .putExtra("text", e.getMessage()));
        } catch (IllegalArgumentException e) {
            Log2.warn("Failed to handle Intent due to illegal argument: %s", e);

            sendBroadcast(new Intent("com.solvilio.mxconnect.response.MISSING_INTENT_EXTRA_ERROR")
                                  .putExtra("text", e.getMessage()));
        }

        if (handler != null) {
            verbose = (logLevel & 1) == 1;

            if ("com.solvilio.mxconnect.action.SEND_DMCC".equals(intent.getAction())) {
                handler.start(dmsConnection.getDevice());
            } else if (dmsConnection.isConnected()) {
                pendingRequest = handler;
                queryBatteryCharge();
            } else {
                if (hasClient()) {
                    pendingRequest = handler;
                    restartConnect();
                } else {
                    pendingRequest = null;

                    try {
                        intentStore.saveIntent(intent);
                    } catch (Exception e) {
                        Log2.logObject("Failed to save intent: " + e.getMessage());
                    }
                }
            }
        }
    }

    /**
     * Broadcast counterpart of handleIntent. Nothing is done while a job is pending, and intents
     * that cannot be routed are dropped without a report. A connected DMCC starts the job at once,
     * with no battery check. Only long-running jobs take the reader from a client. Otherwise
     * READER_LOCKED is broadcast when USB is up but DMCC is not, and READER_NOT_AVAILABLE in every
     * other case.
     */
    private void handleBroadcastIntent(Intent intent) {
        if (pendingRequest != null) {
            return;
        }

        IntentHandler handler = null;

        try {
            handler = IntentRouter.createHandler(getResources(), intent, this);
        } catch (Exception e) {
            // Intents that cannot be handled are ignored.
        }

        if (handler != null) {
            if (dmsConnection.isConnected()) {
                handler.start(dmsConnection.getDevice());
            } else if (handler.isLongRunning() && hasClient()) {
                pendingRequest = handler;
                restartConnect();
            } else if (readerConnection.getState() == ConnectionState.Connected) {
                broadcastReaderLocked();
            } else {
                broadcastReaderNotAvailable();
            }
        }
    }

    /**
     * Asks the reader for its charge, with the reply going to onBatteryResult. Does nothing when
     * no job is pending.
     */
    private void queryBatteryCharge() {
        if (pendingRequest != null) {
            dmsConnection.sendQuery("GET BATTERY.CHARGE", (connection, result) -> onBatteryResult(connection, result));
        }
    }

    private boolean hasClient() {
        return client != null;
    }

    /**
     * The reply is parsed as an integer level, and the handler decides whether it is enough. A
     * level that is too low moves the job to intentStore. If the query itself failed, external
     * power is asked for instead, so the job can still run when that reports ON.
     */
    private void onBatteryResult(DmccConnection connection, CommandResult result) {
        if (pendingRequest != null) {
            if (result.getError() == null) {
                int level = Integer.parseInt(result.getResponse());

                if (pendingRequest.isBatteryChargeEnough(level)) {
                    pendingRequest.start(dmsConnection.getDevice());
                } else {
                    savePendingRequest();
                }
            } else {
                dmsConnection.sendQuery("GET POWER.EXTERNAL", (connection1, result1) -> onExternalPowerResult(connection1, result1));
                Log2.logObject("Failed to get battery charge for intenthandling: " + result.getError());
            }
        }
    }

    /**
     * Maps a USB notifier message to an event. Returning true marks the message consumed.
     * WRITE_ERROR, SECURITY_ERROR and unknown codes return false, which lets the Handler run its
     * own handleMessage.
     */
    private boolean handleReaderMessage(Message msg) {
        NotifyEvent event = NotifyEvent.fromCode(msg.what);

        if (event != null) {
            switch (event) {
                case CONNECTED: {
                    onUsbConnected();
                    return true;
                }

                case NO_ACCESSORY_ERROR:
                case DISCONNECTED_WITH_ERROR: {
                    onUsbConnectionError((Exception) msg.obj);
                    return true;
                }

                case WRITE_ERROR: {
                    onUsbWriteFailed();
                    break;
                }

                // Permission requests are held off early after boot, since elapsedRealtime counts
                // from boot. At 30000 ms that is under the 60000 ms limit, so the request is
                // posted 20000 ms later; at 90000 ms it is made at once.
                case SECURITY_ERROR: {
                    long elapsed = SystemClock.elapsedRealtime();

                    if (elapsed > 1000 * 60) {
                        requestUsbPermission();
                    } else {
                        // new Handler() binds to the current thread's Looper, so the delayed
                        // request runs on the thread handling this message.
                        new Handler().postDelayed(() -> requestUsbPermission(),
                                                  20000);
                    }
                    break;
                }

                case READ: {
                    byte[] data = (byte[]) msg.obj;
                    onUsbBytesReceived(data);
                    return true;
                }

                case DISCONNECTED: {
                    onUsbDisconnected();
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Fallback after a failed charge query. The job starts only when the response is exactly ON
     * with no error; anything else saves it for replay.
     */
    private void onExternalPowerResult(DmccConnection connection, CommandResult result) {
        if (pendingRequest != null) {
            if (result.getError() == null && "ON".equals(result.getResponse())) {
                pendingRequest.start(dmsConnection.getDevice());
            } else {
                savePendingRequest();
                Log2.logObject("Failed to get external power: " + result.getError());
            }
        }
    }

    /**
     * Entry point for intents decoded in onStartCommand. With no job pending, the intent is
     * handled now. While one is pending, an intent with the same action as the pending one is
     * dropped, and any other is stored for later.
     */
    private void handleOrSaveIntent(Intent intent, Throwable e) {
        if (pendingRequest == null) {
            handleIntent(intent);
        } else {
            boolean sameAction = pendingRequest != null && pendingRequest.getIntent() != null
                    && intent.getAction() != null
                    && intent.getAction().equals(pendingRequest.getIntent().getAction());

            if (pendingRequest != null && !sameAction) {
                try {
                    intentStore.saveIntent(intent);
                } catch (Exception ex) {
                    Log2.logObject("Failed to save intent: " + ex.getMessage());
                }
            }
        }
    }

    /**
     * Plain start intent with no action, data or verbose extra.
     */
    public static Intent createIntent(Context context) {
        return createServiceIntent(context, null, null, null, null);
    }

    /**
     * Builds the start intent read by onStartCommand. The action goes in the mxAction extra and
     * the data in mxUri, not in the intent's own action and data fields.
     */
    public static Intent createServiceIntent(Context context,
                                             String action,
                                             Uri data,
                                             String uri,
                                             Integer verbose) {
        Intent serviceIntent = new Intent(context, MXConnectService.class);

        // uri is parsed only when no Uri was given; when both are passed, data is kept.
        if (data == null && uri != null) {
            data = Uri.parse(uri);
        }

        serviceIntent.putExtra("mxUri", data);
        serviceIntent.putExtra("mxAction", action);

        // The verbose extra is left out when null, so handleIntent falls back to Log.DEBUG.
        if (verbose != null) {
            serviceIntent.putExtra("verbose", verbose);
        }

        Log2.debug("ServiceIntent %s data: %s verbose: %d", action, data, serviceIntent.getIntExtra("verbose", Log.DEBUG));

        return serviceIntent;
    }

    /**
     * Creates a service intent carrying the given extras and action.
     */
    public static Intent createServiceIntentWithBundle(Context context,
                                                       String action,
                                                       Bundle extras) {
        Intent serviceIntent = new Intent(context, MXConnectService.class);

        serviceIntent.replaceExtras(extras); // takes a null Bundle too
        // Put after replaceExtras, so this action overrides any mxAction carried in the bundle.
        serviceIntent.putExtra("mxAction", action);

        return serviceIntent;
    }

    /**
     * Handles the broadcast filtered by CommandReceiver. The intent is given to installController
     * and its state reset. With DMCC connected it goes straight to the firmware query; otherwise a
     * bound client is required to start it. With neither, nothing more happens here.
     */
    private void handleDmsIntent(Intent intent) {
        installController.handleIntent(intent);
        installController.reset();

        if (dmsConnection.isConnected()) {
            installController.queryFirmwareVersion();
        } else {
            if (hasClient()) {
                installController.start();
            }
        }
    }

    /**
     * Shared end for a reader that is absent or cannot be written: toast, broadcast, then stop the
     * service.
     */
    private void reportReaderUnavailable() {
        Log2.logObject("connectToReader: reader is not available");
        Toast.makeText(this, R.string.toast_disconnected, Toast.LENGTH_SHORT)
             .show();

        broadcastReaderNotAvailable();
        stopInForeground();
    }

    /**
     * Each connection gets its own Handler over the callback, created on the calling thread's
     * Looper.
     */
    private void connectAccessory(UsbAccessory accessory, Handler.Callback cb) {
        readerConnection.connect(new UsbAccessoryConnection(usbManager, accessory, new HandlerNotifier(new Handler(cb))));
    }

    private void connectDevice(UsbDevice device, Handler.Callback cb) {
        readerConnection.connect(new UsbConnection(usbManager, device, new HandlerNotifier(new Handler(cb))));
    }

    /**
     * Registered last in onCreate, after installController and IntentRouter are set up. The
     * command receiver's filter action comes from installController.getInstalledVersion(). The
     * dispatch receiver listens for every action IntentRouter supports, and the permission
     * receiver's action matches permissionIntent.
     */
    private void registerReceivers() {
        commandReceiver = new CommandReceiver();
        registerReceiver(commandReceiver, new IntentFilter(installController.getInstalledVersion()));

        dispatchReceiver = new DispatchReceiver();

        IntentFilter filter = new IntentFilter();

        for (String action : IntentRouter.getSupportedActions()) {
            filter.addAction(action);
        }

        registerReceiver(dispatchReceiver, filter);

        detachReceiver = new UsbDetachedReceiver();
        IntentFilter difilter = new IntentFilter();
        difilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        difilter.addAction(UsbManager.ACTION_USB_ACCESSORY_DETACHED);
        registerReceiver(detachReceiver, difilter);

        permissionReceiver = new UsbPermissionReceiver();
        registerReceiver(permissionReceiver, new IntentFilter("ACTION_SOLVILIO_USB_PERMISSION"));

        shutdownReceiver = new ShutdownReceiver();
        registerReceiver(shutdownReceiver, new IntentFilter(Intent.ACTION_SHUTDOWN));

        downloadReceiver = new DownloadReceiver();
        registerReceiver(downloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }

    private void revokeQuickSetupPermission() {
        revokeUriPermission(Uri.parse(MXConnectApplication.logsUri()), Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }

    /**
     * Sends 1005 with the exception message under errorMessage, then drops the client.
     */
    private void notifyClientError(Exception error) {
        if (client != null) {
            Bundle bundle = new Bundle();
            bundle.putString("errorMessage", error.getMessage());

            sendToClient(1005, bundle, client);
            clearClient();

            Log2.logObject("onUsbConnectionError event sent");
        }
    }

    private void broadcastReaderLocked() {
        sendBroadcast(new Intent("com.solvilio.mxconnect.status.READER_LOCKED"));
    }

    /**
     * Wraps msgId and an optional bundle in a Message and sends it. Returns false on any failure,
     * including a null messenger, whose NullPointerException the second catch handles. Callers use
     * false to detect a client that is gone.
     */
    private boolean sendToClient(int msgId, Bundle bundle, Messenger messenger) {
        boolean sent = false;
        Message msg = Message.obtain(null, msgId);

        if (bundle != null) {
            msg.setData(bundle);
        }

        try {
            messenger.send(msg);
            sent = true;
        } catch (RemoteException e) {
            Log2.warn("Failed to send message to remote client %s", e.toString());
        } catch (Exception e) {
            Log2.warn("Failed to send message to remote client %s", e.toString());
        }

        return sent;
    }

    private void broadcastReaderNotAvailable() {
        sendBroadcast(new Intent("com.solvilio.mxconnect.status.READER_NOT_AVAILABLE"));
    }

    /**
     * Bytes read from the reader. Whenever DMCC is in any state other than Disconnected, it
     * consumes them. Otherwise a bound client receives them as message 102 under the key data;
     * with neither, they are only logged.
     */
    public void onUsbBytesReceived(byte[] data) {
        if (dmsConnection.getState() != com.solvilio.mxconnect.connection.ConnectionState.Disconnected) {
            dmsConnection.sendBytes(data);
        } else {
            if (client != null) {
                Bundle bundle = new Bundle();

                bundle.putByteArray("data", data);
                sendToClient(102, bundle, client);
            } else {
                Log2.logObject("onUsbBytesReceived DMS state " + dmsConnection.getState());
            }
        }
    }

    /**
     * Picks the notification from the reader state: battery level when connected, keyboard mode,
     * or else connecting. onCreate and every onStartCommand call this, so the service is in the
     * foreground from its first start.
     */
    private void startInForeground() {
        Log2.logObject("startInForeground - connection state: " + readerConnection.getState());

        Notification notification;

        if (readerConnection.getState() == ConnectionState.Connected) {
            Severity level = batteryMonitor.getBatteryLevel();

            notification = notifier.buildBatteryNotification(level);
        } else if (readerConnection.getState() == ConnectionState.ConnectedInKeyboardMode) {
            notification = notifier.buildKeyboardModeNotification();
        } else {
            notification = notifier.buildConnectingNotification();
        }

        Log2.logObject("startInForeground");
        startForeground(notificationId, notification);
        inForeground = true;
    }

    private void stopInForeground() {
        Log2.logObject("stopInForeground");
        // Only a service still in the foreground removes its notification: a later stop, such as
        // the one after the final disconnect, leaves the error notification posted under that id.
        if (inForeground)
            stopForeground(true);
        // The flag is cleared and stopSelf is requested in every case, whether or not the service
        // was in the foreground.
        inForeground = false;
        stopSelf();
    }

    /**
     * The USB link is open. Without a client, or while an install is pending, the service keeps
     * the link: MX_ATTACHED is broadcast and DMCC connects after 1000 ms. With a client registered
     * and no install pending, the link goes to the client with 1001.
     */
    public void onUsbConnected() {
        Log2.logObject("onUsbConnected");

        cancelConnectTask();

        notifier.showBatteryNotification(null);

        if (client == null || historyRecorder.isInstallPending()) {
            sendBroadcast(new Intent("com.solvilio.mxconnect.action.MX_ATTACHED"));
            Log2.logObject("sent ACTION_MX_ATTACHED broadcast");

            //Try to connect anyway. Additional checks are done upon trying to connect.
            scheduleConnectTask();
        } else {
            sendConnectedToClient();
        }
    }

    /**
     * A write failure ends the session as unavailable. While USB is disconnected, a backoff retry
     * is tried. When neither handles the error, the client gets 1005 with the message, DMCC is
     * disconnected and a reconnect notification is shown.
     */
    public void onUsbConnectionError(Exception cause) {
        Log2.error(cause, "onUsbConnectionError " + cause.toString());

        boolean handled = false;

        if (cause instanceof UsbWriteException) {
            reportReaderUnavailable();
            handled = true;
        } else if (readerConnection.getState() == ConnectionState.Disconnected) {
            handled = scheduleRetry();
        }

        if (!handled) {
            cancelConnectTask();
            notifyClientError(cause);

            dmsConnection.disconnect(true);
            notifier.showMessageWithAction(getString(R.string.notification_title_error),
                                           getString(R.string.notification_connection_error),
                                           getString(R.string.reconnect));
        }
    }

    /**
     * Any detach drops the client without a message. If a connect was skipped in checkUsbDevices,
     * connectToReader now runs again. A keyboard-mode reader leaves that mode and the service
     * stops.
     */
    public void onUsbDetached() {
        Log2.logObject("onUsbDetached");
        sendBroadcast(new Intent("com.solvilio.mxconnect.action.MX_DETACHED"));

        if (dualConnectionIgnored) {
            dualConnectionIgnored = false;

            connectToReader();
        } else if (readerConnection.getState() == ConnectionState.ConnectedInKeyboardMode) {
            readerConnection.setKeyboardMode(false);

            stopInForeground();
        }

        clearClient();
    }

    /**
     * Reader gone: the client is told 1002 and dropped before DMCC is disconnected. When the
     * disconnect listener runs, it finds no client and does not send 1001. stopInForeground is
     * then requested here as well.
     */
    public void onUsbDisconnected() {
        Log2.logObject("onUsbDisconnected");

        cancelConnectTask();

        notifyClientDisconnected();
        dmsConnection.disconnect(true);

        stopInForeground();
    }

    /**
     * A refused permission ends any client registration with 1005 and shows an error notification;
     * no retry is scheduled here.
     */
    public void onUsbPermissionNotGranted() {
        Log2.warn("onUsbPermissionNotGranted");

        if (client != null) {
            sendToClient(1005, null, client);
            clearClient();
        }

        notifier.showMessage(getString(R.string.notification_title_error),
                             getString(R.string.toast_nopermission_toconnect));
    }

    /**
     * The client is told 1002 and dropped, then the reader link is closed.
     */
    public void onUsbWriteFailed() {
        Log2.warn("onUsbWriteFailed");

        if (client != null) {
            sendToClient(1002, null, client);
            clearClient();
        }

        readerConnection.disconnect();
    }

    /**
     * When UsbDeviceDetector.isMx1000Present reports true, nothing is connected and
     * dualConnectionIgnored is set so the next detach reconnects. Otherwise the flag is cleared
     * and connectToReader runs.
     */
    private void checkUsbDevices() {
        if (!UsbDeviceDetector.isMx1000Present(this)) {
            dualConnectionIgnored = false;

            connectToReader();
        } else {
            dualConnectionIgnored = true;
            Log2.logObject("both AOA and Device are present - ignoring");
        }
    }

    /**
     * Handler status is shown only when verbose is set. Complete clears the notification. A
     * progress of any kind other than Invalid shows a progress notification; anything else shows
     * only the title and message.
     */
    @Override
    public void onStatus(IntentHandler handler, NotificationStatus status) {
        if (!verbose) {
            return;
        }

        if (status != null) {
            if (status.getState() == StateType.Complete) {
                notifier.cancelNotification();
            } else if (status.getProgress() != null
                    && status.getProgress().getKind() != NotificationStatus.Progress.ProgressKind.Invalid) {
                int percentage = status.getProgress().getValue();

                notifier.showUpdateWithProgress(status.getTitle(),
                                                status.getMessage(),
                                                percentage,
                                                status.getProgress().isIndeterminate());
            } else {
                notifier.showStatus(status.getTitle(), status.getMessage());
            }
        }
    }

    /**
     * Install finished: its state is reset and the reader is taken back from any client so DMCC
     * reconnects.
     */
    @Override
    public void onSuccess() {
        installController.reset();
        restartConnect();
    }

    /**
     * Install failed: if DMCC is still up, others are told the reader is free again.
     */
    @Override
    public void onFailure() {
        if (dmsConnection.isConnected()) {
            sendBroadcast(new Intent("com.solvilio.mxconnect.status.READER_AVAILABLE"));
        }
    }

    /**
     * Progress is throttled. An update passes when it is indeterminate, exactly 100, or more than
     * 0.1 above the last value that passed: after 40, 41 passes; after 90, 30 is dropped. The
     * optional intent is broadcast on each update that passes, and the notification is shown only
     * when verbose.
     */
    @Override
    public void onProgress(IntentHandler handler, NotificationStatus status, Intent intent) {
        if (status != null) {
            if (status.getProgress().getKind() == NotificationStatus.Progress.ProgressKind.Indeterminate
                    || status.getProgress().getValue() == 100
                    || (status.getProgress().getValue() - lastProgress > 0.1f)) {
                lastProgress = status.getProgress().getValue();

                if (intent != null) {
                    sendBroadcast(intent);
                }

                if (verbose) {
                    notifier.showProgress(status.getTitle(),
                                          status.getProgress().getValue(),
                                          status.getProgress().isIndeterminate());
                }
            }
        }
    }

    /**
     * The job ended, and its result is broadcast. A non-zero exit replays a stored intent if there
     * is one. Otherwise pendingRequest is cleared, and READER_AVAILABLE is broadcast when this
     * handler was the pending one. An exit of 0 leaves pendingRequest unchanged.
     */
    @Override
    public void onCode(IntentHandler handler, int exit, Intent result) {
        if (result != null) {
            sendBroadcast(result);
        }

        if (exit != 0) {
            if (intentStore.hasStoredIntent()) {
                // The replay goes through handleIntent, which may replace pendingRequest with a
                // new job.
                handleIntent(intentStore.loadIntent());
            } else {
                if (pendingRequest == handler) {
                    sendBroadcast(new Intent("com.solvilio.mxconnect.status.READER_AVAILABLE"));
                }

                pendingRequest = null;
            }
        }
    }

    /**
     * Resolves a finished DownloadManager id to its local file path and passes it to
     * IntentRouter.completeDownload. The class is static, so it holds no service reference. A
     * missing id becomes -1. A non-successful status, a null path or any exception ends the
     * handling without a report; try-with-resources closes the cursor.
     */
    private static class DownloadReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();

            if (extras != null) {
                DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);

                long downloadId = extras.getLong(DownloadManager.EXTRA_DOWNLOAD_ID, -1);

                DownloadManager.Query query = new DownloadManager.Query();
                query.setFilterById(downloadId);

                try (Cursor cursor = manager.query(query)) {
                    if (cursor.moveToFirst() &&
                            cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS))
                                    == DownloadManager.STATUS_SUCCESSFUL) {

                        Uri uriLocal = Uri.parse(cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI)));
                        String downloadPath = uriLocal.getPath();

                        if (downloadPath != null) {
                            IntentRouter.completeDownload(downloadId, downloadPath);
                        }
                    }
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Routes every action that IntentRouter supports to handleBroadcastIntent.
     */
    private class DispatchReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            handleBroadcastIntent(intent);
        }
    }

    /**
     * Routes the broadcast filtered on the install controller's action to handleDmsIntent.
     */
    private class CommandReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            handleDmsIntent(intent);
        }
    }

    /**
     * On device shutdown, if the link is an accessory connection, DMCC is told to disable the USB
     * role change.
     */
    private class ShutdownReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (readerConnection.getConnection() instanceof UsbAccessoryConnection) {
                dmsConnection.disableUsbRoleChange();
            }
        }
    }

    private class UsbDetachedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            onUsbDetached();
        }
    }

    /**
     * Answer to requestUsbPermission, ignored until injection has set readerConnection. When
     * permission is granted, the device from the extras is connected, or else the accessory. When
     * it is refused, onUsbPermissionNotGranted runs.
     */
    private class UsbPermissionReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (readerConnection == null) {
                return;
            }

            synchronized (lock) {
                if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                    UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    UsbAccessory accessory = intent.getParcelableExtra(UsbManager.EXTRA_ACCESSORY);

                    if (usbDevice != null) {
                        connectDevice(usbDevice, messageCallback);
                    } else if (accessory != null) {
                        connectAccessory(accessory, messageCallback);
                    }
                } else {
                    onUsbPermissionNotGranted();
                }
            }
        }
    }

    /**
     * Messenger target for bound clients. A WeakReference keeps the binder's handler from holding
     * the service, and every message is ignored once the service is collected.
     */
    private static class ClientHandler extends Handler {
        WeakReference<MXConnectService> serviceRef;

        ClientHandler(MXConnectService service) {
            serviceRef = new WeakReference<>(service);
        }

        /**
         * -1 is the absent value from message 103 and is passed on as null.
         */
        private void updateBatteryLevel(int percent) {
            MXConnectService service = serviceRef.get();

            if (service != null) {
                service.batteryMonitor.updateLevel(percent == -1 ? null : percent);
            }
        }

        @Override
        public void handleMessage(Message msg) {
            MXConnectService service = serviceRef.get();

            if (service != null) {
                switch (msg.what) {
                    // Client bytes for the reader, written asynchronously when a link exists and
                    // dropped otherwise.
                    case 102: {
                        byte[] data = msg.getData().getByteArray("data");

                        if (service.readerConnection.getConnection() != null) {
                            service.readerConnection.getConnection().writeBytesAsync(data);
                        }

                        break;
                    }

                    // Registration. It is refused with 1005 while a stored intent, a pending job,
                    // a busy install or a pending install exists. An existing client is probed
                    // with 199 and dropped if it is unreachable; if it still answers, the newcomer
                    // is refused.
                    case 100: {
                        String packageName = msg.getData().getString("package_name");

                        Log2.logObject("new client registering " + packageName);

                        if (!service.intentStore.hasStoredIntent()
                                && service.pendingRequest == null
                                && !service.installController.isBusy()
                                && !service.historyRecorder.isInstallPending()) {
                            if (service.client != null && !service.sendToClient(199, null, service.client)) {
                                Log2.logObject("Clearing unbound orphaned client");
                                service.clearClient();
                            }

                            if (service.client != null) {
                                service.sendToClient(1005, null, msg.replyTo);
                                Log2.logObject("another client already connected " + packageName);
                            } else {
                                // The newcomer becomes the client. With USB up, DMCC is released
                                // so the link can pass to it. If DMCC is active, the disconnect
                                // triggers disconnectedListener, which sends 1001; if DMCC is
                                // already disconnected, resetConnection sends 1001 directly. With
                                // USB down and no devices at all, the registration is undone and
                                // refused. In any other state the client stays and onUsbConnected
                                // serves it.
                                service.client = msg.replyTo;
                                service.clientPackage = packageName;

                                if (service.readerConnection.getState() == ConnectionState.Connected) {
                                    service.notifier.showBatteryNotification(null);

                                    if (service.dmsConnection.getState() != com.solvilio.mxconnect.connection.ConnectionState.Disconnected) {
                                        service.dmsConnection.disconnect(false);
                                    } else {
                                        service.resetConnection();
                                    }
                                } else if ((service.readerConnection.getState() == ConnectionState.Disconnected
                                        || service.readerConnection.getState() == ConnectionState.Disconnecting)
                                        && !UsbDeviceDetector.hasAnyUsbDevice(service.usbDeviceLister)) {
                                    service.clearClient();
                                    service.sendToClient(1005, null, msg.replyTo);
                                    Log2.logObject("registration has failed, no reader is connected");
                                }
                            }
                        } else {
                            service.sendToClient(1005, null, msg.replyTo);
                            Log2.logObject("handling intent or applying app config, registering refused");
                        }

                        break;
                    }

                    // The client leaves. When full_disconnect is set, either in the message or
                    // from the last start intent, the reader link is closed. Otherwise DMCC
                    // reconnects for the service after 1000 ms.
                    case 101: {
                        Log2.logObject("client wants to disconnect");

                        String ignored = msg.getData().getString("package_name");

                        service.clearClient();

                        if (service.fullDisconnect || msg.getData().getBoolean("full_disconnect", false)) {
                            service.readerConnection.disconnect();
                            service.fullDisconnect = false;
                        } else {
                            service.scheduleConnectTask();
                        }

                        break;
                    }

                    case 103: {
                        // A missing percentage defaults to -1, which updateBatteryLevel turns into
                        // null.
                        int level = msg.getData().getInt("battery_percentage", -1);

                        updateBatteryLevel(level);

                        break;
                    }

                    default:
                        super.handleMessage(msg);
                }
            }
        }
    }

    /**
     * Delayed DMCC connect. cancelled is volatile so a cancel from another thread is seen by run.
     * The task does nothing once cancelled, when the service is gone, or while a client holds the
     * link. It connects only when USB is connected and DMCC is disconnected.
     */
    public static class ConnectTask implements Runnable {

        private volatile boolean cancelled = false;

        WeakReference<MXConnectService> serviceRef;

        ConnectTask(MXConnectService service) {
            serviceRef = new WeakReference<>(service);
        }

        public void cancel() {
            cancelled = true;
        }

        @Override
        public void run() {
            if (cancelled) {
                return;
            }

            MXConnectService service = serviceRef.get();

            if (service == null || service.client != null) {
                return;
            }

            if (service.readerConnection.getState() == ConnectionState.Connected
                    && service.dmsConnection.getState() == com.solvilio.mxconnect.connection.ConnectionState.Disconnected) {
                service.dmsConnection.connect();
            }
        }
    }

    /**
     * Each bind gets a new Messenger and ClientHandler; on registration the client is answered
     * through msg.replyTo.
     */
    @Override
    public IBinder onBind(Intent intent) {
        Messenger messenger = new Messenger(new ClientHandler(this));
        return messenger.getBinder();
    }

    /**
     * Injection must come first, since every injected field is used below, and the foreground
     * notification is posted early. The backoff starts at 0 with zero first, base 2, factor 500
     * and a 2000 ms maximum delay, which scheduleRetry checks through isPastMaxDelay.
     */
    @Override
    public void onCreate() {
        MXConnectApplication.getGraph().injectService(this);

        super.onCreate();

        notifier.createChannel();
        startInForeground();

        IntentRouter.setDownloadFactory(downloadFactory);

        contentUriCache = new ContentUriCache(this);
        downloadFactory.setContentUriCache(contentUriCache);

        installController.setCallback(this);

        // The broadcast action matches the filter that UsbPermissionReceiver registers.
        permissionIntent = PendingIntent.getBroadcast(this, 0,
                                                      new Intent("ACTION_SOLVILIO_USB_PERMISSION"), 0);

        // DMCC runs over readerConnection, which is why onUsbBytesReceived feeds it the bytes read
        // from USB.
        DmccConnection connection = new DmccConnection(this, readerConnection);
        HandlerLogger logger = new HandlerLogger("DMSDK", true);
        dmsConnection.init(this, connection, logger, connectedListener, errorListener, disconnectedListener);

        HandlerTaskScheduler scheduler = new HandlerTaskScheduler(new Handler());
        ExponentialBackoff.Builder builder = new ExponentialBackoff.Builder();
        builder.setInitialDelay(0);
        builder.setZeroFirst(true);
        builder.setBase(2);
        builder.setFactor(500);
        builder.setMaxDelay(2000);

        retryScheduler = new RetryScheduler(scheduler, builder.build());

        registerReceivers();
    }

    /**
     * Teardown cancels the pending connect and retry tasks before the receivers are removed and
     * the reader is disconnected, so no queued task starts a new connection. The client is dropped
     * without a message.
     */
    @Override
    public void onDestroy() {
        Log2.logObject("onDestroy");

        cancelConnectTask();
        retryScheduler.cancel();
        batteryMonitor.stop();
        unregisterReceivers();
        clearClient();
        readerConnection.disconnect();
        messageCallback = null;
        revokeQuickSetupPermission();

        super.onDestroy();
    }

    /**
     * Each start returns the service to the foreground. A disconnected reader gets a fresh backoff
     * and an immediate scan. The intent's full_disconnect extra is recorded for message 101, and
     * IntentRouter decodes the intent, handing each result to handleOrSaveIntent. START_STICKY
     * asks the system to recreate the service after it is killed, with a null intent, which the
     * null check covers.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log2.logObject("onStartCommand - connection state:" + readerConnection.getState());

        startInForeground();

        if (readerConnection.getState() == ConnectionState.Disconnected) {
            if (retryScheduler != null) {
                retryScheduler.cancel();
                retryScheduler.getBackoff().reset();
            }

            checkUsbDevices();
        }

        if (intent != null) {
            fullDisconnect = intent.getBooleanExtra("full_disconnect", false);

            IntentRouter.executeAction(intent, contentUriCache, (mxIntent, error) -> handleOrSaveIntent(mxIntent, error));
        }

        grantQuickSetupPermission();

        return START_STICKY;
    }

    /**
     * Unbinding drops the client without a message and schedules DMCC to reconnect after 1000 ms.
     * Returning false means onRebind is not called for later binds.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        Log2.logObject("Unbind called");

        clearClient();
        scheduleConnectTask();

        return false;
    }
}
