package com.solvilio.mxconnect.service;

import android.hardware.usb.UsbManager;

import com.solvilio.mxconnect.transfer.DownloadFactory;
import com.solvilio.mxconnect.transfer.command.DeviceCommand;
import com.solvilio.mxconnect.service.core.BatteryMonitor;
import com.solvilio.mxconnect.service.core.DeviceNotifier;
import com.solvilio.mxconnect.service.core.DeviceSession;
import com.solvilio.mxconnect.service.core.HistoryRecorder;
import com.solvilio.mxconnect.service.core.InstallController;
import com.solvilio.mxconnect.usb.UsbDeviceScanner;
import com.solvilio.mxconnect.usb.connection.ConnectionManager;

/** Sets the injected fields of MXConnectService. */
public final class MXConnectServiceFields {
    /**
     * Setter names do not match what they assign, so go by the parameter type. This one stores the
     * InstallController in sessionManager.
     */
    public static void setInstallController(MXConnectService service, InstallController value) {
        service.sessionManager = value;
    }

    /**
     * Stores the BatteryMonitor in statusHolder.
     */
    public static void setTaskQueue(MXConnectService service, BatteryMonitor value) {
        service.statusHolder = value;
    }

    public static void setDeviceSession(MXConnectService service, DeviceSession value) {
        service.dmsConnection = value;
    }

    public static void setStateStore(MXConnectService service, HistoryRecorder value) {
        service.appConfig = value;
    }

    /**
     * Stores the DeviceCommand in intentStore.
     */
    public static void setCommandChannel(MXConnectService service, DeviceCommand value) {
        service.intentStore = value;
    }

    public static void setLogger(MXConnectService service, DeviceNotifier value) {
        service.notifier = value;
    }

    /**
     * Stores the ConnectionManager in readerConnection.
     */
    public static void setConfigHolder(MXConnectService service, ConnectionManager value) {
        service.readerConnection = value;
    }

    public static void setUsbConnection(MXConnectService service, DownloadFactory value) {
        service.intentQueue = value;
    }

    /**
     * Stores the UsbDeviceScanner in usbDeviceLister.
     */
    public static void setStatusHolder(MXConnectService service, UsbDeviceScanner value) {
        service.usbDeviceLister = value;
    }

    public static void setUsbManager(MXConnectService service, UsbManager value) {
        service.usbManager = value;
    }
}
