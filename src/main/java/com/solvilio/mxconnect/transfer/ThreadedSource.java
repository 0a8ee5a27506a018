/*
 * Base for download tasks that produce their bytes on a private single-thread executor and deliver
 * the outcome on the main thread. Subclasses run work on executor and finish through notifySuccess
 * or notifyError. Both stop the executor and post delivery to the main Looper, so each instance
 * yields one result.
 */
package com.solvilio.mxconnect.transfer;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class ThreadedSource<T> extends DownloadTask<T>
{
    protected ExecutorService executor;
    protected Handler handler;
    protected boolean deleteFileOnRead;

    public ThreadedSource(T payload, boolean deleteFileOnRead)
    {
        super(payload);
        this.deleteFileOnRead = deleteFileOnRead;
        executor = Executors.newSingleThreadExecutor();
        // Bound to the main Looper, so the source can be constructed on any thread.
        handler = new Handler(Looper.getMainLooper());
    }

    private void deliverError(Throwable error) {
        super.notifyError(error);
    }

    @Override
    protected void notifyError(Throwable error) {
        // shutdownNow interrupts the worker and rejects later tasks, so the instance cannot be
        // started again.
        this.executor.shutdownNow();
        this.handler.post(() -> deliverError(error));
    }

    private void deliverData(byte[] result) {
        super.notifySuccess(result);
    }

    @Override
    protected void notifySuccess(byte[] result)
    {
        this.executor.shutdownNow();
        this.handler.post(() -> deliverData(result));
    }

    protected byte[] readAll(File file) throws IOException {
        try (InputStream is = new FileInputStream(file);
             ByteArrayOutputStream bos = new ByteArrayOutputStream()) {

            int numRead;
            byte[] data = new byte[2048];
            // Copies in 2048-byte chunks until read returns -1; a 5000-byte file takes reads of
            // 2048, 2048 and 904.
            while ((numRead = is.read(data)) > 0) {
                bos.write(data, 0, numRead);
            }

            byte[] result = bos.toByteArray();
            is.close();

            if (deleteFileOnRead) {
                try {
                    file.delete();
                } catch (SecurityException ex) {
                    ex.printStackTrace();
                }
            }
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }
}
