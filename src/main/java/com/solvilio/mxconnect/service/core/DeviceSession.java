/*
 * Owns the link to one DmccConnection and the ResultBroadcaster that reads from it. init() must
 * run first: it attaches the logger and three listeners to the connection and creates the
 * broadcaster. connect() and disconnect() then start or stop reading together with the connection.
 * Commands and queries go straight to the connection and are silently dropped while no device is
 * set. A self-reposting task sends POWER.POWEROFF-RESET-TIMEOUT every 10 seconds while connected
 * and stops itself once the connection drops.
 */
package com.solvilio.mxconnect.service.core;

import android.content.Context;
import android.os.Handler;

import app.log.Log2;

import com.solvilio.mxconnect.connection.CommandResult;
import com.solvilio.mxconnect.connection.ConnectionState;
import com.solvilio.mxconnect.connection.DmccConnection;
import com.solvilio.mxconnect.result.reader.ResultBroadcaster;
import com.solvilio.mxconnect.service.MXConnectService;
import com.solvilio.mxconnect.usb.TrafficLogger;

public class DeviceSession {
    private DmccConnection device;
    private ResultBroadcaster resultBroadcaster;
    private Runnable timeoutTask;
    private Handler callbackHandler;
    private Handler timeoutHandler;

    DeviceSession()
    {
        // One Runnable instance, so stopTimeout can remove exactly the pending repost.
        timeoutTask = () -> rearmTimeout();
        callbackHandler = new Handler();
        timeoutHandler = new Handler();
    }

    private void ignoreResponse(DmccConnection device, CommandResult result)
    {
        // Reads the response and discards it; the answer to the device type query is not used.
        result.getResponse();
    }

    private void rearmTimeout()
    {
        // When the connection is gone, nothing is sent and nothing is reposted, which ends the
        // chain.
        if (isConnected())
        {
            sendPowerOffTimeout();
            if (timeoutHandler != null)
                timeoutHandler.postDelayed(timeoutTask, 10000L);
        }
    }

    private void sendPowerOffTimeout()
    {
        if (isConnected())
            sendCommand("POWER.POWEROFF-RESET-TIMEOUT");
    }

    public void removeTask(MXConnectService.ConnectTask task)
    {
        if (callbackHandler != null && task != null)
        {
            task.cancel();
            callbackHandler.removeCallbacks(task);
        }
    }

    /**
     * Does nothing until init() has set both device and resultBroadcaster.
     */
    public void connect()
    {
        if (device != null && resultBroadcaster != null)
        {
            resultBroadcaster.startReading();
            device.connect();
            Log2.logObject("DataManSystem connecting...");
        }
    }

    public void postTask(MXConnectService.ConnectTask task, int delay)
    {
        if (callbackHandler != null)
            callbackHandler.postDelayed(task, delay);
    }

    public void disconnect(boolean forced)
    {
        if (device != null && resultBroadcaster != null)
        {
            resultBroadcaster.stopReading();
            device.disconnect(forced);
        }
    }

    public DmccConnection getDevice() {
        return device;
    }

    public ConnectionState getState() { return device != null ? device.getState() : null; }

    /**
     * The connection is configured before it is stored, and a new ResultBroadcaster replaces any
     * earlier one.
     */
    public void init(Context context, DmccConnection device, TrafficLogger dmccLogger, DmccConnection.ConnectedListener connectedListener, DmccConnection.FailureListener failureListener, DmccConnection.DisconnectedListener disconnectedListener)
    {
        device.setLogger(dmccLogger);
        device.addDisconnectedListener(disconnectedListener);
        device.addFailureListener(failureListener);
        device.addConnectedListener(connectedListener);
        this.device = device;

        resultBroadcaster = new ResultBroadcaster(context, device);
    }

    public boolean isConnected()
    {
        return device != null && device.isConnected();
    }

    public void queryDeviceType()
    {
        // Uses device without a null check, so init() must have run before this call.
        device.sendCommand("GET DEVICE.TYPE", (dmccConnection, result) -> ignoreResponse(dmccConnection, result));
    }

    public void cancelTimeout()
    {
        stopTimeout();
    }

    public void sendBytes(byte[] bytes)
    {
        // Passes the bytes to the connection's onDataReceived, not to sendCommand.
        if (device != null)
            device.onDataReceived(bytes);
    }

    public void sendCommand(String command)
    {
        if (device != null)
            device.sendCommand(command);
    }

    public void sendQuery(String command, DmccConnection.CommandCallback callback)
    {
        if (device != null)
            device.sendCommand(command, callback);
    }

    public void resetTimeout()
    {
        // Removing the pending post first keeps only one repost chain alive. rearmTimeout then
        // sends the command at once and schedules the next one in 10000 ms.
        stopTimeout();
        rearmTimeout();
    }

    public void stopTimeout()
    {
        if (timeoutHandler != null)
            timeoutHandler.removeCallbacks(timeoutTask);
    }

    public void disableUsbRoleChange() {
        sendCommand("SET ANDROID.USB-ROLE-CHANGE OFF 5");
    }
}
