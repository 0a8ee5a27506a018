/*
 * Tracks the battery charge of a connected device and of the phone, and answers whether both are
 * high enough to go ahead. After start(), requestLevel sends "GET BATTERY.CHARGE" through the
 * DeviceSession. Each parsed reply is cached in lastLevel, shown as a notification and broadcast,
 * and the next poll is then posted one minute later, so the polling chain runs through the
 * response path. checkThreshold first asks whether the device has external power; only when it
 * does not does it read the cached or freshly queried device level and the phone's percentage.
 * stop() cancels the pending poll and clears the cache.
 */
package com.solvilio.mxconnect.service.core;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.text.format.DateUtils;

import com.solvilio.mxconnect.connection.CommandResult;
import com.solvilio.mxconnect.connection.DmccConnection;
import com.solvilio.mxconnect.util.Severity;

public class BatteryMonitor {
    private Context context;
    private BatteryManager batteryManager;
    private DeviceSession session;
    private DeviceNotifier notifier;
    private volatile boolean running = false;
    private Runnable pollTask;
    private Handler handler;
    /**
     * Null until a reply is parsed while running, and null again after stop(); a reply that fails
     * to parse leaves the previous value in place.
     */
    protected Integer lastLevel;

    interface LevelCallback
    {
        /**
         * Receives null when the device returned an error, no response, or text that is not an
         * integer.
         */
        public void onLevel(Integer level);
    }

    interface BatteryCallback
    {
        public void onThresholdMet();

        /**
         * level is the device charge and may be null; phoneLevel is the phone's percentage from
         * readLevelPercent.
         */
        public void onLevelChecked(Integer level, int phoneLevel);
    }

    interface PowerCallback
    {
        public void onExternalPower(boolean external);
    }

    BatteryMonitor(Context context, BatteryManager batteryManager, DeviceSession session, DeviceNotifier notifier)
    {
        // Kept as one Runnable instance so removeCallbacks in start() and stop() can find and
        // cancel the exact posting made by scheduleNextPoll.
        pollTask = () -> requestLevel();
        handler = new Handler();
        lastLevel = null;
        this.context = context;
        this.batteryManager = batteryManager;
        this.session = session;
        this.notifier = notifier;
    }

    private void broadcastBatteryCharge(int percentage)
    {
        Intent intent = new Intent("com.solvilio.mxconnect.status.BATTERY_CHARGE");
        // The percentage is sent in the int extra "value".
        intent.putExtra("value", percentage);
        context.sendBroadcast(intent);
    }

    /**
     * Maps a percentage to a band by strict lower bounds: 95 gives VERY_HIGH, 50 gives LOW because
     * 50 is not above 50, 11 gives VERY_LOW and 10 gives CRITICAL; null, 0 and negative values
     * give null.
     */
    private Severity levelFor(Integer level)
    {
        if (level != null)
            if (level > 90)
                return Severity.VERY_HIGH;
            else if (level > 50)
                return Severity.HIGH;
            else if (level > 20)
                return Severity.LOW;
            else if (level > 10)
                return Severity.VERY_LOW;
            else if (level > 0)
                return Severity.CRITICAL;

        return null;
    }

    private static boolean meetsThreshold(Integer level, int minimumLevel, int phoneLevel, int minimumPhoneLevel)
    {
        // A null device level passes the device half of the test, so the phone level alone
        // decides; for example, null with a phone level of 40 and a minimum of 10 gives true.
        return (level == null || level >= minimumLevel) && phoneLevel >= minimumPhoneLevel;
    }

    private void checkIfPowered(BatteryCallback callback, int minimumLevel, int minimumPhoneLevel, boolean isPowered)
    {
        // External power settles the check at once, so neither battery level is read.
        if (isPowered)
            callback.onThresholdMet();
        else
            fetchLevel(level -> evaluateLevel(minimumLevel, minimumPhoneLevel, callback, level));
    }

    /**
     * Reschedules even when level is null; updateLevel ignores null. A response that arrives after
     * stop() is dropped, so polling ends there.
     */
    private void onLevelRead(Integer level)
    {
        if (!running)
            return;
        updateLevel(level);
        scheduleNextPoll();
    }

    private void evaluateLevel(int minimumLevel, int minimumPhoneLevel, BatteryCallback callback, Integer level)
    {
        int phoneLevel = readLevelPercent();
        // The explicit null check keeps a missing device level from passing, because
        // meetsThreshold alone treats null as met. Example: level 15 against a minimum of 20
        // fails, and the callback gets onLevelChecked(15, phoneLevel).
        if (level != null && meetsThreshold(level, minimumLevel, phoneLevel, minimumPhoneLevel))
            callback.onThresholdMet();
        else
            callback.onLevelChecked(level, phoneLevel);
    }

    private void onLevelResponse(LevelCallback callback, DmccConnection device, CommandResult result)
    {
        Integer level = null;
        if (result.getError() == null)
        {
            String levelResult = result.getResponse();
            if (levelResult != null)
                try
                {
                    level = Integer.parseInt(levelResult);
                    // Not cached after stop(), which cleared the cache.
                    if (running)
                        lastLevel = level;
                }
                catch (Exception ex)
                {
                    level = null;
                }
        }

        if (callback != null)
            callback.onLevel(level);
    }

    private void requestLevel()
    {
        queryLevel(level -> onLevelRead(level));
    }

    private void queryLevel(LevelCallback callback)
    {
        session.sendQuery("GET BATTERY.CHARGE", (device, result) -> onLevelResponse(callback, device, result));
    }

    private void scheduleNextPoll()
    {
        // 1 × 60000 ms, so one poll per minute.
        handler.postDelayed(pollTask, 1 * DateUtils.MINUTE_IN_MILLIS);
    }

    public void start()
    {
        // Only a start from the stopped state sends an immediate request; its response schedules
        // the later polls. A start while running keeps the poll already pending.
        if (!running)
        {
            handler.removeCallbacks(pollTask);
            running = true;
            requestLevel();
        }
    }

    public void stop()
    {
        handler.removeCallbacks(pollTask);

        running = false;
        // With the cache cleared, getBatteryLevel returns null and the next fetchLevel queries the
        // device.
        lastLevel = null;
    }

    public void checkCritical(BatteryCallback callback)
    {
        // Device at least 5 percent, phone at least 10.
        checkThreshold(5, 10, callback);
    }

    public void checkThreshold(int minimumLevel, int minimumPhoneLevel, BatteryCallback callback)
    {
        checkExternalPower(isPowered -> checkIfPowered(callback, minimumLevel, minimumPhoneLevel, isPowered));
    }

    public void checkLow(BatteryCallback callback)
    {
        // Device at least 20 percent, phone at least 10.
        checkThreshold(20, 10, callback);
    }

    public Severity getBatteryLevel()
    {
        return levelFor(getLastLevel());
    }

    public Integer getLastLevel()
    {
        return lastLevel;
    }

    public void checkExternalPower(PowerCallback callback)
    {
        // Without a connection the answer is false at once, so the threshold checks go on to read
        // the levels.
        if (!session.isConnected())
        {
            callback.onExternalPower(false);
            return;
        }

        // Only a reply with no error whose text is exactly "ON" counts as external power; anything
        // else, including a null response, gives false.
        session.sendQuery("GET POWER.EXTERNAL", (device, result) -> callback.onExternalPower(result.getError() == null && "ON".equals(result.getResponse())));
    }

    public void fetchLevel(LevelCallback callback)
    {
        if (callback == null)
            return;

        // A cached level answers the callback synchronously; otherwise the callback runs when the
        // device replies.
        Integer level = getLastLevel();
        if (level != null)
            callback.onLevel(level);
        else
            queryLevel(callback);
    }

    public int readLevelPercent()
    {
        if (Build.VERSION.SDK_INT >= 21)
        {
            // On API 21 and later, the BatteryManager capacity property gives the percentage
            // directly.
            return batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
        }
        else
        {
            // Registering with a null receiver returns the last sticky ACTION_BATTERY_CHANGED
            // intent without subscribing. Level is divided by scale, multiplied by 100 and
            // truncated: 45 of 100 gives 45, and 150 of 200 gives 75.
            Intent intent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            return (int)(((double)((intent != null) ? intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) : -1) / (intent != null ? intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1) : -1)) * 100.0);
        }
    }

    public boolean isCritical()
    {
        // True when the cached device level is null or at least 5 and the phone is at least 10. It
        // is the same test as checkCritical, but without the external power query.
        return meetsThreshold(getLastLevel(), 5, readLevelPercent(), 10);
    }

    public boolean isLow()
    {
        // True when the cached device level is null or at least 20 and the phone is at least 10.
        return meetsThreshold(getLastLevel(), 20, readLevelPercent(), 10);
    }

    public void updateLevel(Integer level)
    {
        if (level != null)
        {
            lastLevel = level;
            // The notification and the broadcast run only for a real level, so null replies leave
            // both unchanged.
            notifier.showBatteryNotification(levelFor(level));
            broadcastBatteryCharge(level);
        }
    }
}
