/*
 * Builds and posts the app's status-bar notifications through a NotificationManager on one default
 * channel. The battery, connecting and keyboard-mode notifications share one builder routine that
 * gives them an ongoing, versioned title and opens the settings screen on tap. Battery,
 * keyboard-mode and message posts all use the same notification id, so each one replaces the last.
 * Progress and status updates reuse one cached builder under a separate id, guarded by
 * synchronization, until cancelNotification drops it. createChannel must run before posting on
 * Android O and later, since every builder names that channel.
 */
package com.solvilio.mxconnect.service.core;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.solvilio.mxconnect.MXConnectActivity;
import com.solvilio.mxconnect.R;
import com.solvilio.mxconnect.settings.SettingsActivity;
import com.solvilio.mxconnect.util.Severity;

public class DeviceNotifier {

    /**
     * Serves both as the PendingIntent request code and as the notification id for battery,
     * keyboard-mode and message posts.
     */
    private static final int requestCode = -1100383595;
    /**
     * Id for the progress and status notification only, so cancelNotification removes it without
     * touching the others.
     */
    private static final int notificationId = -1211903618;
    private NotificationManager notificationManager;
    private Context appContext;
    /**
     * Kept between postProgress calls so successive updates edit one notification; null means the
     * next update starts a fresh builder.
     */
    private NotificationCompat.Builder builder;

    DeviceNotifier(Context context, NotificationManager manager) {
        appContext = context.getApplicationContext();
        notificationManager = manager;
    }

    /**
     * Ongoing keeps the user from swiping it away, and only-alert-once keeps a rebuild with a new
     * icon or text from alerting again; a null contentText leaves the body empty.
     */
    private Notification buildNotification(int iconID, String contentText) {
        NotificationCompat.Builder notification = new NotificationCompat.Builder(appContext, "solvilio_mxconnect_default");

        notification.setContentIntent(createPendingIntent(SettingsActivity.class));
        notification.setOnlyAlertOnce(true);
        notification.setOngoing(true);
        notification.setContentTitle(appContext.getString(R.string.notification_title) + " v" + getAppVersion());
        notification.setSmallIcon(iconID);
        if (contentText != null) {
            notification.setContentText(contentText);
        }

        return notification.build();
    }

    /**
     * Intents for the same activity share one request code, so FLAG_UPDATE_CURRENT reuses and
     * updates the existing PendingIntent rather than creating another.
     */
    private PendingIntent createPendingIntent(Class<?> cls) {
        Intent intent = new Intent(appContext, cls);
        return PendingIntent.getActivity(appContext, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Reads the versionName of this app's own package; returns null when the package manager
     * cannot find it, the case the catch absorbs.
     */
    private String getAppVersion() {
        String result = null;
        try {
            PackageInfo packageInfo = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0);
            result = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException ignored) {
            // ignored
        }
        return result;
    }

    /**
     * Posts under requestCode, so a message replaces any battery or keyboard-mode notification;
     * with actionText set, an extra button opens MXConnectActivity.
     */
    private void showErrorNotification(String title, String message, String actionText) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(appContext, "solvilio_mxconnect_default");
        builder.setSmallIcon(R.drawable.ic_notification_error);
        builder.setContentTitle(title);
        builder.setContentText(message);

        if (null != actionText) {
            NotificationCompat.Action.Builder action = new NotificationCompat.Action.Builder(R.drawable.ic_usb, actionText, createPendingIntent(MXConnectActivity.class));
            builder.addAction(action.build());
        }

        notificationManager.notify(requestCode, builder.build());
    }

    /**
     * Synchronized because it and cancelNotification share the cached builder. Title and text are
     * set on every call, null included, so text from an earlier update never lingers.
     */
    private synchronized void postProgress(String title, String message, int progress, boolean indeterminate) {
        if (builder == null) {
            builder = new NotificationCompat.Builder(appContext, "solvilio_mxconnect_default");
            builder.setSmallIcon(R.drawable.reader_update);
            builder.setOnlyAlertOnce(true);
        }

        if (title != null) {
            builder.setContentTitle(title);
        } else {
            builder.setContentTitle(null);
        }
        if (message != null) {
            builder.setContentText(message);
            NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
            style.bigText(message);
            builder.setStyle(style);
        } else {
            builder.setContentText(null);
            NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
            style.bigText(message);
            builder.setStyle(style);
        }
        // A progress of -1 means no bar. Any other value is out of 100, so 40 fills 40 percent.
        if (progress != -1) {
            // With a bar the notification is made ongoing so it cannot be dismissed mid-update;
            // when indeterminate is true the value is ignored and a moving bar is shown.
            builder.setOngoing(true);
            builder.setProgress(100, progress, indeterminate);
        } else {
            builder.setOngoing(false);
        }
        notificationManager.notify(notificationId, builder.build());
    }

    /**
     * A null severity gets the plain connected icon; every case uses the same device-connected
     * body text.
     */
    public Notification buildBatteryNotification(Severity severity) {
        int iconRes;
        if (severity != null) {
            switch (severity) {
                case VERY_HIGH:
                    iconRes = R.drawable.ic_notification_battery_very_high;
                    break;
                case HIGH:
                    iconRes = R.drawable.ic_notification_battery_high;
                    break;
                case LOW:
                    iconRes = R.drawable.ic_notification_battery_low;
                    break;
                case VERY_LOW:
                    iconRes = R.drawable.ic_notification_battery_very_low;
                    break;
                case CRITICAL:
                    iconRes = R.drawable.ic_notification_battery_critical;
                    break;
                default:
                    iconRes = -1;
                    break;
            }
        } else {
            iconRes = R.drawable.ic_notification_connected;
        }

        return buildNotification(iconRes, appContext.getString(R.string.notification_device_connected, "MX"));
    }

    public Notification buildConnectingNotification() {
        return buildNotification(R.drawable.ic_notification_connecting, appContext.getString(R.string.notification_connecting));
    }

    public Notification buildKeyboardModeNotification() {
        return buildNotification(R.drawable.ic_notification_keyboard_mode, appContext.getString(R.string.notification_keyboard_mode));
    }

    /**
     * Dropping the builder makes the next postProgress start from a new one rather than reuse the
     * old title, text or progress.
     */
    public synchronized void cancelNotification() {
        notificationManager.cancel(notificationId);
        builder = null;
    }

    /**
     * Channels exist only from API 26; below that the call returns and builders ignore the channel
     * id. Creating an existing channel again only updates its name and description.
     */
    public void createChannel() {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }

        NotificationChannel notificationChannel = new NotificationChannel(
                "solvilio_mxconnect_default",
                appContext.getString(R.string.channel_name),
                NotificationManager.IMPORTANCE_DEFAULT
        );
        notificationChannel.setDescription(appContext.getString(R.string.channel_description));
        notificationManager.createNotificationChannel(notificationChannel);
    }

    public void showBatteryNotification(Severity severity) {
        notificationManager.notify(requestCode, buildBatteryNotification(severity));
    }

    public void showMessage(String title, String message) {
        showErrorNotification(title, message, null);
    }

    public void showMessageWithAction(String title, String message, String actionText) {
        showErrorNotification(title, message, actionText);
    }

    public void showKeyboardMode() {
        notificationManager.notify(requestCode, buildKeyboardModeNotification());
    }

    public void showStatus(String title, String message) {
        // -1 removes the progress bar and lets the status notification be dismissed.
        postProgress(title, message, -1, false);
    }

    public void showProgress(String title, int progress, boolean indeterminate) {
        // Passing null clears any body text left from an earlier status update.
        postProgress(title, null, progress, indeterminate);
    }

    public void showUpdateWithProgress(String title, String message, int progress, boolean indeterminate) {
        postProgress(title, message, progress, indeterminate);
    }
}
