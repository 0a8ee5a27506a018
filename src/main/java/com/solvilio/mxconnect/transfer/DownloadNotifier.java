/*
 * Adds progress reporting to IntentHandler: as a DownloadTask.ProgressListener it turns completed
 * and total counts into a percentage, wraps that in an in-progress NotificationStatus under the
 * stored title, and passes it with a progress intent to the handler's listener.
 * ConfigUploadNotifier sets that title in its constructor.
 */
package com.solvilio.mxconnect.transfer;

import android.content.Intent;
import android.content.res.Resources;

import com.solvilio.mxconnect.transfer.StateType;

/**
 * Base class for progress status notifier for long running tasks.
 */
public abstract class DownloadNotifier extends IntentHandler
        implements DownloadTask.ProgressListener {

    private String title;

    protected DownloadNotifier(Resources resources,
                               Intent intent, Transfer.Builder builder) {
        super(resources, intent, builder);
    }

    private static NotificationStatus buildProgressStatus(String message, int value) {
        // A value of 0 yields an indeterminate bar, so a real 0% is also shown as indeterminate.
        NotificationStatus.Progress progress = value != 0
                ? new NotificationStatus.Progress(NotificationStatus.Progress.ProgressKind.Determinate, value)
                : new NotificationStatus.Progress(NotificationStatus.Progress.ProgressKind.Indeterminate, 0);
        NotificationStatus.Builder builder = new NotificationStatus.Builder(StateType.InProgress);
        builder.setTitle(message);
        builder.setProgress(progress);
        return builder.build();
    }

    /**
     * Track the progress state.
     *
     * @param titleMessage Title of the status
     * @param completed    Number of units completed
     * @param total        Total number of units
     */
    public static NotificationStatus progressStatus(String titleMessage, long completed, long total) {
        int value = percentOf(completed, total);
        return buildProgressStatus(titleMessage, value);
    }

    @Override
    public void onProgress(DownloadTask<?> task, long completed, long total) {

        // With no listener attached, the progress update is dropped.
        HandlerListener<Intent> listener = getListener();
        if (listener != null) {
            int value = percentOf(completed, total);
            NotificationStatus status = buildProgressStatus(title, value);
            Intent result = new Intent("com.solvilio.mxconnect.status.DOWNLOAD_PROGRESS").putExtra("status", value);
            listener.onProgress(this, status, result);
        }
    }

    protected final void setTitle(String title) {
        this.title = title;
    }

    /**
     * The result is truncated, so 512 of 2048 gives 25; with total 0, any completed count gives
     * 100 and none gives 0.
     */
    private static int percentOf(long completed, long total) {
        return 0 != total
                ? (int) (completed / ((float) total) * 100)
                : (0 != completed ? 100 : 0);
    }
}
