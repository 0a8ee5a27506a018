/*
 * Sends one DMCC command to a reader, optionally with a data payload. Its DownloadSource supplies
 * the command line, and when that source wraps a DownloadTask the bytes are fetched first and sent
 * with the command. Listener callbacks report the fetched data or fetch error, the reader's
 * response, or a missing connection. A Builder fixes the settings before build or buildCached.
 */
package com.solvilio.mxconnect.transfer;

import app.log.Log2;

import com.solvilio.mxconnect.connection.CommandResult;
import com.solvilio.mxconnect.connection.DmccConnection;

public class Transfer
{
    protected DownloadSource dataSource;

    private int timeoutMs;
    private boolean saveOnSuccess;
    protected Listener listener;
    private boolean waitForResponse;

    /**
     * Volatile because cancel may be set from a different thread than the one running the fetch
     * callback that reads it.
     */
    private volatile boolean cancelled = false;

    public interface Listener
    {
        void onData(Transfer command, DownloadSource source, byte[] data, Throwable err);
        void onResponse(Transfer command, DownloadSource source, CommandResult result);
        void onDisconnected(Transfer command, DownloadSource source);
    }

    public static class Builder
    {
        /**
         * Reply timeout in milliseconds unless setTimeoutMs overrides it.
         */
        private int timeoutMs = 5000;
        private DownloadSource dataSource;
        private String commandName;
        private boolean waitForResponse = false;
        private boolean saveOnSuccess = false;
        private Listener listener;

        public Builder(DownloadSource dataSource) {
            this.dataSource = dataSource;
        }

        public Builder(String commandName) {
            this.commandName = commandName;
        }

        public Transfer build() {
            return new Transfer(this);
        }

        public CachedCommand buildCached() {
            return new CachedCommand(this);
        }

        public Builder setListener(Listener listener) {
            this.listener = listener;
            return this;
        }

        public Builder setSaveOnSuccess(boolean saveOnSuccess) {
            this.saveOnSuccess = saveOnSuccess;
            return this;
        }

        public Builder setTimeoutMs(int timeoutMs) {
            this.timeoutMs = timeoutMs;
            return this;
        }
    }

    protected Transfer(Builder builder) {
        // A given source wins, and a command name is wrapped in a TextDataSource only when no
        // source was set.
        if (builder.dataSource != null) {
            this.dataSource = builder.dataSource;
        } else if (builder.commandName != null) {
            this.dataSource = new TextDataSource(builder.commandName);
        }

        this.timeoutMs = builder.timeoutMs;
        this.listener = builder.listener;

        this.waitForResponse = builder.waitForResponse;
        this.saveOnSuccess = builder.saveOnSuccess;
    }

    private void handleResponse(DmccConnection dmccConnection, DmccConnection sender, CommandResult commandResult) {
        notifyResponse(dataSource, commandResult);
        // The listener hears the response first. CONFIG.SAVE follows only when saveOnSuccess is
        // set and the command succeeded, and its outcome is only logged.
        if (!saveOnSuccess) {
            return;
        }

        if (commandResult.getError() == null) {
            dmccConnection.sendCommand("CONFIG.SAVE", (connection, response) -> {
                if (response.getError() == null) {
                    Log2.info("CONFIG.SAVE completed without an error");
                } else {
                    Log2.info("CONFIG.SAVE error: " + response.getError());
                }
            });
        }
    }

    public void cancel() {
        // The flag stops a send that has not happened yet; a command already on the connection is
        // not recalled.
        this.cancelled = true;
        if (dataSource.getDataSource() != null) {
            dataSource.getDataSource().cancel();
        }
    }

    public DownloadSource getDataSource() {
        return dataSource;
    }

    protected void notifyData(DownloadSource source, byte[] result, Throwable err) {
        if (listener != null) {
            listener.onData(this, source, result, err);
        }
    }

    protected void notifyResponse(DownloadSource source, CommandResult result) {
        if (listener != null) {
            listener.onResponse(this, source, result);
        }
    }

    protected void notifyDisconnected(DownloadSource source) {
        if (listener != null) {
            listener.onDisconnected(this, source);
        }
    }

    public void send(DmccConnection dmccConnection) {
        if (dataSource.getDataSource() != null) {
            Log2.info("Obtaining data");
            dataSource.getDataSource().execute(new DownloadTask.Callback() {
                @Override
                public void onSuccess(byte[] result) {
                    // A null result produces neither a listener call nor a send.
                    if (result != null) {
                        notifyData(dataSource, result, null);
                        // Listeners still see the data after cancel, but the command is then
                        // skipped.
                        if (!cancelled) {
                            sendCommand(dmccConnection, result);
                        }
                    }
                }

                @Override
                public void onError(Throwable err) {
                    notifyData(dataSource, null, err);
                }
            });
        } else {
            sendCommand(dmccConnection, null);
        }
    }

    protected void sendCommand(DmccConnection dmccConnection, byte[] data) {
        if (dmccConnection.isConnected()) {
            // The command line is read at send time, after the data is fetched, so a source such
            // as FirmwareDataSource can build it from the payload size.
            String commandLine = dataSource.getValue();
            Log2.debug("Sending command %s data length %d", commandLine, data != null ? data.length : 0);
            dmccConnection.sendCommandWithData(
                    commandLine,
                    data,
                    timeoutMs,
                    waitForResponse,
                    (sender, result) -> handleResponse(dmccConnection, sender, result));
        } else {
            // Without a connection nothing is sent and only onDisconnected fires.
            notifyDisconnected(this.dataSource);
        }
    }
}
