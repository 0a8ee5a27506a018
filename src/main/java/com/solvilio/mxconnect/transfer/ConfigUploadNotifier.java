/*
 * Drives the notification statuses and result intents for sending a configuration to the reader.
 * onData receives the outcome of loading the data task, onResponse the reader's answer to the
 * command, and onDisconnected a lost connection; each builds a NotificationStatus and sends a
 * result code with an intent through the inherited notifyStatus and notifyResult. While the data
 * task runs, its progress reaches this object through the DownloadNotifier listener role under the
 * downloading title.
 */
package com.solvilio.mxconnect.transfer;

import android.content.Intent;
import android.content.res.Resources;

import app.log.Log2;

import com.solvilio.mxconnect.R;
import com.solvilio.mxconnect.connection.CommandResult;
import com.solvilio.mxconnect.transfer.StateType;

import java.io.File;
import java.io.FileNotFoundException;

public class ConfigUploadNotifier extends DownloadNotifier {

    /**
     * Asks the transfer to save the config once it loads without an error. It also registers itself
     * as the data task's progress listener, so download progress shows under the downloading
     * title.
     */
    private ConfigUploadNotifier(Resources resources, Intent intent, ConfigCommandSource source) {
        super(resources, intent, new Transfer.Builder(source));
        builder.setSaveOnSuccess(true);
        source.getDataSource().setProgressListener(this);
        setTitle(getString(R.string.notification_downloading_config));
    }

    /**
     * Wraps the data task in a ConfigCommandSource, so the command's size follows the task's
     * loaded byte count.
     */
    public ConfigUploadNotifier(Resources resources, Intent intent, DownloadTask<?> source) {
        this(resources, intent, new ConfigCommandSource(source));
    }

    @Override
    public boolean isBatteryChargeEnough(int batteryCharge) {
        // A battery charge of 5 and above is enough.
        return (batteryCharge >= 5);
    }

    @Override
    public boolean isLongRunning() {
        return true; // always return true
    }

    @Override
    public void onData(Transfer transfer, DownloadSource source, byte[] data, Throwable err) {
        DownloadTask<?> dataSource = source.getDataSource();
        // After a successful load the status switches to an indeterminate bar with the applying
        // message, and result code 0 is sent with the upload-started intent.
        if (err == null) {
            Log2.debug("CONFIG onDataAvailable data size %d, data source: %s", dataSource.getSize(), dataSource.getPayload());
            NotificationStatus.Builder statusBuilder = new NotificationStatus.Builder(StateType.InProgress);
            statusBuilder.setMessage(getString(R.string.notification_applying_config));
            statusBuilder.setProgress(new NotificationStatus.Progress(NotificationStatus.Progress.ProgressKind.Indeterminate, 0));
            notifyStatus(statusBuilder.build());
            notifyResult(0, new Intent("com.solvilio.mxconnect.status.CONFIG_UPLOAD_STARTED"));
        } else {
            Log2.debug("CONFIG onDataAvailable error: %s, data source: %s", err.toString(), dataSource.getPayload());

            String errMsg;
            // The error text depends on the payload type: a File payload gets the permission
            // message for a SecurityException or for a FileNotFoundException whose text contains
            // Permission denied, and otherwise a message naming the file path; any other payload
            // gets the download messages.
            if (dataSource.getPayload() instanceof File) {
                if ((err instanceof SecurityException) || ((err instanceof FileNotFoundException) &&
                        err.toString().contains("Permission denied"))) {
                    errMsg = getString(R.string.notification_config_file_error_no_permission);
                } else {
                    String fileName = ((File) dataSource.getPayload()).getPath();
                    errMsg = getFormattedString(R.string.notification_config_file_error, fileName);
                }
            } else {
                if (err instanceof SecurityException) {
                    errMsg = getString(R.string.notification_config_file_download_error_no_permission);
                } else {
                    errMsg = getString(R.string.notification_config_file_download_error);
                }
            }

            NotificationStatus.Builder statusBuilder = new NotificationStatus.Builder(StateType.Error);
            statusBuilder.setMessage(errMsg);
            notifyStatus(statusBuilder.build());
            // The intent carries the throwable's own message, which can be null, not the localized
            // status text.
            Intent intent = new Intent("com.solvilio.mxconnect.response.DOWNLOAD_ERROR").putExtra("text", err.getMessage());
            notifyResult(-1, intent);
        }
    }

    @Override
    public void onResponse(Transfer transfer, DownloadSource source, CommandResult configResult) {
        // Clears the inherited busy flag before any status is sent, on both the success and the
        // error branch.
        busy = false;
        if (configResult.getError() == null) {
            Log2.debug("CONFIG onDmccResponse %s", configResult.getResponse());
            NotificationStatus.Builder statusBuilder = new NotificationStatus.Builder(StateType.Complete);
            statusBuilder.setMessage(getString(R.string.notification_config_succeed));
            notifyStatus(statusBuilder.build());
            notifyResult(1, new Intent("com.solvilio.mxconnect.status.CONFIG_UPLOAD_SUCCEED"));
        } else {
            Log2.debug("CONFIG onDmccResponse error: %s", configResult.getError());
            NotificationStatus.Builder statusBuilder = new NotificationStatus.Builder(StateType.Error);
            statusBuilder.setMessage(getString(R.string.notification_config_failed));
            notifyStatus(statusBuilder.build());
            Intent intent = new Intent("com.solvilio.mxconnect.status.CONFIG_UPLOAD_FAILED").putExtra("text", configResult.getError().getMessage());
            notifyResult(-1, intent);
        }
    }

    @Override
    public void onDisconnected(Transfer transfer, DownloadSource source) {
        // The base handling runs first, then an error status and result -1 with a fixed Reader not
        // connected text are sent.
        super.onDisconnected(transfer, source);
        NotificationStatus.Builder statusBuilder = new NotificationStatus.Builder(StateType.Error);
        statusBuilder.setMessage(getString(R.string.notification_reader_disconnected));
        notifyStatus(statusBuilder.build());
        Intent intent = new Intent("com.solvilio.mxconnect.status.CONFIG_UPLOAD_FAILED").putExtra("text", "Reader not connected");
        notifyResult(-1, intent);
    }

}
