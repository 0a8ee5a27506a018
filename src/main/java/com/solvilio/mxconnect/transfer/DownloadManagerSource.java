/*
 * Obtains bytes through the Android DownloadManager. start enqueues the request and registers this
 * source with DownloadFactory. A later call to load with the local file path reads that file on
 * the worker thread and reports the bytes or an error on the main thread.
 */
package com.solvilio.mxconnect.transfer;

import android.app.DownloadManager;

import java.io.File;
import java.io.IOException;

public class DownloadManagerSource extends ThreadedSource<DownloadManager.Request>
{
    private DownloadManager manager;
    private long downloadId;

    protected DownloadManagerSource(DownloadManager manager, DownloadManager.Request request) {
        // false keeps the downloaded file on disk after it is read.
        super(request, false);
        this.manager = manager;
    }

    private void loadFile(File file) {
        try {
            byte[] result = readAll(file);
            if (result != null) {
                notifySuccess(result);
            } else {
                notifyError(new UnknownError());
            }
        } catch (IOException err) {
            notifyError(err);
        }
    }

    @Override
    protected void start(DownloadManager.Request payload)
    {
        try {
            this.downloadId = manager.enqueue(payload);
            DownloadFactory.register(this);
        } catch (SecurityException ex) {
            ex.printStackTrace();
            notifyError(ex);
        }
    }

    public long getDownloadId() {
        return downloadId;
    }

    public void load(String path) {
        File file = new File(path);
        if (file.exists()) {
            executor.execute(() -> loadFile(file));
        } else {
            notifyError(new UnknownError());
        }
    }
    
}
