/*
 * Drives a firmware upgrade as a notifying handler: the download task's bytes go through a
 * FirmwareDataSource into a FIRMWARE.LOAD command. Each stage is reported both as a
 * NotificationStatus and as a result code with an Intent naming the stage. onData reports the
 * loaded file or the load error, onResponse reports the reader's answer, and onDisconnected
 * reports a lost reader. On success the listener receives code 0 twice, first with
 * FIRMWARE_UPGRADE_STARTED and then with FIRMWARE_UPGRADE_SUCCEED; every failure path reports -1.
 */
package com.solvilio.mxconnect.transfer;

import android.content.Intent;
import android.content.res.Resources;

import app.log.Log2;

import com.solvilio.mxconnect.R;
import com.solvilio.mxconnect.connection.CommandResult;

import java.io.File;
import java.io.FileNotFoundException;

public class FirmwareUpgradeCommand extends DownloadNotifier
{
    public FirmwareUpgradeCommand(Resources resources, Intent intent, DownloadTask<?> dataSource)
    {
        this(resources, intent, new FirmwareDataSource(dataSource));
    }

    private FirmwareUpgradeCommand(Resources resources, Intent intent, FirmwareDataSource dataSource)
    {
        super(resources, intent, new Transfer.Builder(dataSource));

        // Firmware transfers get 60 seconds for the reader's reply instead of the builder's 5000
        // ms default. This must happen before start builds the Transfer.
        builder.setTimeoutMs(60000);
        // This handler also receives the download task's progress callbacks.
        dataSource.getDataSource().setProgressListener(this);

        setTitle(getString(R.string.notification_downloading_firmware));
    }

    @Override
    public void onData(Transfer command, DownloadSource source, byte[] data, Throwable err)
    {
        DownloadTask<?> dataSource = source.getDataSource();
        // Success here only means the file bytes are available. Transfer sends FIRMWARE.LOAD right
        // after this callback unless cancelled, and the indeterminate progress covers the reader's
        // upgrade time.
        if (err == null) {
            Log2.debug("FWUPDATE onDataAvailable %d", dataSource.getSize());
            NotificationStatus.Builder builder = new NotificationStatus.Builder(StateType.InProgress);
            builder.setMessage(getString(R.string.notification_upgrading_firmware));
            builder.setProgress(new NotificationStatus.Progress(
                    NotificationStatus.Progress.ProgressKind.Indeterminate, 0));
            notifyStatus(builder.build());
            notifyResult(0, new Intent("com.solvilio.mxconnect.status.FIRMWARE_UPGRADE_STARTED"));
        } else {
            Log2.debug("FWUPDATE onDataAvailable error %s", err.toString());
            String description;
            // The message depends on where the payload came from: a File payload is a local file,
            // and any other payload is treated as a download. A FileNotFoundException counts as a
            // permission problem only when its text contains "Permission denied".
            if (dataSource.getPayload() instanceof File) {
                if (err instanceof SecurityException
                        || (err instanceof FileNotFoundException
                        && err.toString().contains("Permission denied"))) {
                    description = getString(R.string.notification_firmware_file_error_no_permission);
                } else {
                    description = getFormattedString(R.string.notification_firmware_file_error,
                            ((File)dataSource.getPayload()).getPath());
                }
            } else {
                if (err instanceof SecurityException) {
                    description = getString(R.string.notification_firmware_file_download_error_no_permission);
                } else {
                    description = getString(R.string.notification_firmware_file_download_error);
                }
            }
            NotificationStatus.Builder builder = new NotificationStatus.Builder(StateType.Error);
            builder.setMessage(description);
            notifyStatus(builder.build());
            notifyResult(-1, new Intent("com.solvilio.mxconnect.response.DOWNLOAD_ERROR")
                    .putExtra("text", err.getMessage()));
        }
    }

    @Override
    public boolean isBatteryChargeEnough(int batteryCharge)
    {
        // A charge of 20 passes and 19 refuses the upgrade.
        return batteryCharge >= 20;
    }

    @Override
    public boolean isLongRunning()
    {
        return true;
    }

    @Override
    public void onResponse(Transfer command, DownloadSource source, CommandResult result) {
        // Clears busy before notifying, so the listener already sees the handler as idle.
        this.busy = false;

        if (result.getError() == null) {
            Log2.debug("FWUPDATE onDmccResponse %s", result.getResponse());
            NotificationStatus.Builder builder = new NotificationStatus.Builder(StateType.Complete);
            builder.setMessage(getString(R.string.notification_firmware_succeed));
            notifyStatus(builder.build());
            notifyResult(0, new Intent("com.solvilio.mxconnect.status.FIRMWARE_UPGRADE_SUCCEED"));
        } else {
            Log2.debug("FWUPDATE onDmccResponse error: %s", result.getError().toString());
            NotificationStatus.Builder builder = new NotificationStatus.Builder(StateType.Error);
            builder.setMessage(getString(R.string.notification_firmware_failed));
            notifyStatus(builder.build());
            notifyResult(-1, new Intent("com.solvilio.mxconnect.status.FIRMWARE_UPGRADE_FAILED")
                    .putExtra("text", result.getError().getMessage()));
        }
    }

    @Override
    public void onDisconnected(Transfer command, DownloadSource source) {
        // super only logs; the failure itself is reported here with a fixed text extra.
        super.onDisconnected(command, source);

        NotificationStatus.Builder builder = new NotificationStatus.Builder(StateType.Error);
        builder.setMessage(getString(R.string.notification_reader_disconnected));
        notifyStatus(builder.build());
        notifyResult(-1, new Intent("com.solvilio.mxconnect.status.FIRMWARE_UPGRADE_FAILED")
                .putExtra("text", "Reader not connected"));
    }
}
