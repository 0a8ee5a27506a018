/*
 * Holds static setters, each assigning its argument straight to one field of the given
 * MXConnectService, so code outside the service can fill in its dependencies. The setters do no
 * null checks, so passing null clears the field. The fields are reached from the same package, so
 * they cannot be private. Nothing ties the setters to a call order, and each one can be called
 * again to replace a value.
 */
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
     * Stores the InstallController in installController.
     */
    public static void setInstallController(MXConnectService service, InstallController value) {
        service.installController = value;
    }

    /**
     * Stores the BatteryMonitor in batteryMonitor.
     */
    public static void setBatteryMonitor(MXConnectService service, BatteryMonitor value) {
        service.batteryMonitor = value;
    }

    public static void setDeviceSession(MXConnectService service, DeviceSession value) {
        // The DeviceSession is stored in the field dmsConnection, not in a field named after the
        // setter.
        service.dmsConnection = value;
    }

    public static void setHistoryRecorder(MXConnectService service, HistoryRecorder value) {
        service.historyRecorder = value;
    }

    public static void setIntentStore(MXConnectService service, DeviceCommand value) {
        // The value stored in intentStore is a DeviceCommand.
        service.intentStore = value;
    }

    public static void setNotifier(MXConnectService service, DeviceNotifier value) {
        service.notifier = value;
    }

    public static void setReaderConnection(MXConnectService service, ConnectionManager value) {
        service.readerConnection = value;
    }

    public static void setDownloadFactory(MXConnectService service, DownloadFactory value) {
        service.downloadFactory = value;
    }

    public static void setUsbDeviceLister(MXConnectService service, UsbDeviceScanner value) {
        // The UsbDeviceScanner is stored in the field usbDeviceLister.
        service.usbDeviceLister = value;
    }

    public static void setUsbManager(MXConnectService service, UsbManager value) {
        service.usbManager = value;
    }
}
