package com.solvilio.mxconnect.connection;

import com.solvilio.mxconnect.usb.TrafficLogger;
import java.util.Date;
import java.util.concurrent.TimeoutException;

/**
 * Contains information about the command to send to the device, including the device's response.
 */
class CommandInfo implements Runnable {

    /**
     * Guards complete, result and completedAt so that completion, failure, timeout and waiting
     * never interleave.
     */
    private final Object lock = new Object();

    private DmccConnection connection;

    private Date createdAt;
    private Date completedAt;
    private int commandId;
    private byte[] payload;
    private boolean expectsBinaryData;
    private String commandName;
    /**
     * Volatile because run() reads it before taking the lock.
     */
    private volatile boolean complete;
    private CommandResult result;
    private DmccConnection.CommandCallback callback;
    private int timeoutMs;

    /**
     * Stores information about the command to send to the device, including its data payload, identifier, and command value.
     * @param connection The associated connection object
     * @param commandId The locally unique integer ID of this request
     * @param commandName The string representation of the DMCC command this object represents (for debugging)
     * @param payload The payload to be sent with this command
     * @param timeoutMs The time in milliseconds after which the command times out.
     * @param expectsBinaryData {@code true} if the reply carries a binary body after its header, {@code false} if it carries only header text
     * @param callback A callback to invoke whenever a result is available from this command, either when it completes or when it fails
     */
    CommandInfo(DmccConnection connection, int commandId, String commandName, byte[] payload, int timeoutMs, boolean expectsBinaryData, DmccConnection.CommandCallback callback) {
        this.connection = connection;
        this.commandId = commandId;
        this.commandName = commandName;
        this.payload = payload;
        this.timeoutMs = timeoutMs;
        this.expectsBinaryData = expectsBinaryData;
        this.callback = callback;
        this.createdAt = new Date();
    }

    private void logCommand(String src, String msg) {
        TrafficLogger logger = this.connection.getLogger();
        if (logger != null && logger.isEnabled()) logger.log(src, msg);
    }

    private void notifyCallback() {
        if (callback != null) {
            connection.getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    callback.onCommandResult(connection, result);
                }
            });
        }
    }

    /**
     * Waits for a result from the device.
     * @param timeoutMS The timeout in wall clock milliseconds
     * @return The result of the command
     * @throws InterruptedException If the thread executing the wait is interrupted
     * @throws TimeoutException If this command exceeds the provided timeout
     */
    public CommandResult awaitResult(long timeoutMS) throws InterruptedException, TimeoutException {
        synchronized(lock) {
            if(complete) return result;
            logCommand("CommandInfo.get", String.format("Waiting for command \"%s\" [#%d] to complete with timeout = %d.", commandName, commandId, timeoutMS));
            // Object.wait(0) waits with no limit, so a timeout of zero blocks until completion.
            // Any wakeup before completion is reported as a timeout.
            lock.wait(timeoutMS);
            if(complete) return result;
            logCommand("CommandInfo.get", String.format("Waiting timed out for command \"%s\" [#%d]", commandName, commandId));
            throw new TimeoutException();
        }
    }

    /**
     * Gets the data payload to be sent to the device.
     * @return The data payload
     */
    byte[] getPayload() {
        return payload;
    }

    /**
     * Gets the textual name of the command being sent.
     * @return The command name
     */
    String getCommandName() {
        return commandName;
    }

    /**
     * Gets a flag indicating whether the reply carries a binary body after its header or not.
     * @return {@code true} if the caller expects binary data in the reply, {@code false} otherwise
     */
    boolean expectsBinaryData() {
        return expectsBinaryData;
    }

    /**
     * Gets the ID of the command to be sent to the device.
     * @return The command ID
     */
    int getCommandId() {
        return commandId;
    }

    /**
     * Gets the time in milliseconds after which the command times out.
     * @return The timeout in milliseconds
     */
    int getTimeoutMs() {
        return timeoutMs;
    }

    /**
     * Sets the command to have completed successfully with the given result.
     * If the command is already failed with a timeout set, this is effectively a no-op.
     * @param result The result to pass back to the caller.
     */
    void complete(CommandResult result) {
        synchronized(lock) {
            // Whichever of complete or fail runs first wins, and later calls are ignored.
            if(complete) return;
            logCommand("CommandInfo.setComplete", String.format("Command \"%s\" [#%d] completed successfully.", commandName, commandId));
            completedAt = new Date();
            this.result = result;
            // Elapsed wall-clock milliseconds since construction. A command built at 1000 and
            // completed at 1250 records 250.
            this.result.setExecutionTime(completedAt.getTime() - createdAt.getTime());
            complete = true;
            // notify wakes only one thread blocked in awaitResult.
            lock.notify();
            // The callback is posted to the main handler, so it runs later on that handler's
            // thread rather than inside this lock.
            notifyCallback();
        }
    }

    /**
     * Sets the command to have failed for any reason.
     * @param ex The exception that caused the command to fail.
     */
    void fail(Exception ex) {
        synchronized(lock) {
            if(complete) return;
            logCommand("CommandInfo.setError", String.format("Command \"%s\" [#%d] completed with error.", commandName, commandId));
            completedAt = new Date();
            // Unlike complete, no execution time is set on a failure result.
            result = new CommandResult(ex);
            complete = true;
            lock.notify();
            notifyCallback();
        }
    }

    @Override
    public void run() {
        // This is the timeout task. Reading the volatile flag first skips commands that already
        // finished.
        if(!complete) {
            synchronized(lock) {
                // Only the caller that removes the pending entry proceeds. If it is already gone,
                // another path owns this command.
                if(connection.getPendingCommands().remove(Integer.valueOf(commandId)) == null) return;
            }
            logCommand("CommandInfo.run", String.format("Command \"%s\" [#%d] timed out, removing from queue.", commandName, commandId));
            // Called after the lock is released. fail rechecks complete under the lock, so a
            // response that arrives in between still wins.
            fail(new TimeoutException());
        }
    }
}
