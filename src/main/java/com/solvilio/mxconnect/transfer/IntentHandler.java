/*
 * Base for handlers that run one reader command for an incoming Intent. The constructor hooks
 * itself into a Transfer.Builder, start builds and sends the Transfer, and the Transfer's
 * callbacks become status and result-code calls on a weakly held HandlerListener. Subclasses tune
 * the builder and override the callbacks and the battery and long-running checks.
 */
package com.solvilio.mxconnect.transfer;

import android.content.Intent;
import android.content.res.Resources;

import app.log.Log2;

import com.solvilio.mxconnect.connection.CommandResult;
import com.solvilio.mxconnect.connection.DmccConnection;

import java.lang.ref.WeakReference;

public class IntentHandler implements Transfer.Listener
{
    protected Transfer.Builder builder;
    protected Transfer command;
    protected boolean busy = false;

    /**
     * Held weakly, so the caller must keep its own strong reference to the listener. Once it is
     * collected, status and result calls are silently dropped.
     */
    private WeakReference<HandlerListener<Intent>> listenerRef;

    private final Intent intent;
    private final Resources resources;

    protected IntentHandler(Resources resources, Intent intent, Transfer.Builder builder) {
        // Must be set before build, because Transfer copies the listener when it is constructed.
        builder.setListener(this);
        this.builder = builder;
        this.intent = intent;
        this.resources = resources;
    }

    @Override
    public void onData(Transfer command, DownloadSource source, byte[] data, Throwable err) {
        // not used here
    }

    @Override
    public void onResponse(Transfer command, DownloadSource source, CommandResult result) {
        this.busy = false;
        // The default outcome is code 1 with no response Intent, sent on any response including an
        // error.
        notifyResult(1, null);
    }

    @Override
    public void onDisconnected(Transfer command, DownloadSource source) {
        Log2.info("Reader is not connected");
    }

    public boolean isBatteryChargeEnough(int batteryCharge) {
        return true;
    }

    public boolean isLongRunning() {
        return false;
    }

    public void cancel() {
        // command is null until start has run, so cancelling earlier does nothing.
        if (this.command != null) {
            this.command.cancel();
        }
    }

    public Intent getIntent() {
        return this.intent;
    }

    protected String getString(int id) {
        if (this.resources != null) {
            return this.resources.getString(id);
        }
        return "N/A";
    }

    protected String getFormattedString(int id, Object... args) {
        if (this.resources != null) {
            return this.resources.getString(id, args);
        }
        return "N/A";
    }

    protected HandlerListener<Intent> getListener() {
        return this.listenerRef == null ? null : this.listenerRef.get();
    }

    public void start(DmccConnection dmccConnection) {
        this.busy = true;
        // Each start builds a fresh Transfer from the same builder, so settings changed on the
        // builder afterward apply only to the next start.
        this.command = builder.build();
        this.command.send(dmccConnection);
    }

    public boolean isBusy() {
        return this.busy;
    }

    protected void notifyResult(int resultCode, Intent response) {
        HandlerListener<Intent> listener = getListener();
        if (listener != null) {
            listener.onCode(this, resultCode, response);
        }
    }

    protected void notifyStatus(NotificationStatus status) {
        HandlerListener<Intent> listener = getListener();
        if (listener != null) {
            listener.onStatus(this, status);
        }
    }

    public void setListener(HandlerListener<Intent> listener) {
        this.listenerRef = new WeakReference<>(listener);
    }
}
