/*
 * Base of the asynchronous data fetches: execute stores the callback and calls start with the
 * payload, and the subclass later reports through notifySuccess, notifyError and notifyProgress.
 * The size is 0 until notifySuccess records the byte count, and a null callback or listener makes
 * the matching notification do nothing.
 */
package com.solvilio.mxconnect.transfer;

public abstract class DownloadTask<T>  {

    private ProgressListener progressListener;

    private T payload;
    protected boolean cancelled = false;
    private long size = 0;
    private Callback callback;

    public DownloadTask(T payload) {
        this.payload = payload;
    }

    /**
     * Only sets the flag; each subclass decides where to check it.
     */
    protected void cancel() {
        cancelled = true;
    }

    public long getSize() {
        return size;
    }

    public T getPayload() {
        return payload;
    }

    protected abstract void start(T source);

    public void execute(Callback callback) {
        this.callback = callback;
        start(payload);
    }

    protected void notifyError(Throwable ex) {
        if(callback != null)
            callback.onError(ex);
    }

    protected void notifySuccess(byte[] data) {
        size = data.length;
        if(callback != null)
            callback.onSuccess(data);
    }

    public void setProgressListener(ProgressListener listener) {
        progressListener = listener;
    }

    protected final void notifyProgress(long completed, long total) {
        if(progressListener != null)
            progressListener.onProgress(this, completed, total);
    }

    public interface ProgressListener {
        void onProgress(DownloadTask<?> task, long completed, long total);
    }

    public interface Callback {
        void onSuccess(byte[] data);
        void onError(Throwable ex);
    }
}
