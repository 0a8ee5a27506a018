/*
 * Checks that UsbDeviceScanner keeps only the reader maker's hardware among what Robolectric's
 * ShadowUsbManager reports. A device needs both vendor 0x1447 and a known product id. Accessories
 * with the same model are told apart by their manufacturer string.
 */
package com.solvilio.mxconnect.usb;

import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowUsbManager;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UsbDeviceScannerTest {
    private final UsbManager usbManager = RuntimeEnvironment.getApplication().getSystemService(UsbManager.class);

    @Test
    public void keepsOnlyTheMakersKnownDevicesAndAccessories() {
        ShadowUsbManager usb = shadowOf(usbManager);
        usb.addOrUpdateUsbDevice(device("/dev/bus/usb/001/002", 0x1447, 0x8060), true); // DM8x00_COM
        usb.addOrUpdateUsbDevice(device("/dev/bus/usb/001/003", 0x1447, 0x1234), true); // unknown product
        usb.addOrUpdateUsbDevice(device("/dev/bus/usb/001/004", 0x0403, 0x8060), true); // other vendor
        // The scanner is obtained after the three devices are added. getDevices() is keyed by
        // device name.
        UsbDeviceScanner scanner = UsbDeviceScanner.getInstance(usbManager);

        // Only 001/002 stays. 001/003 has the right vendor but an unknown product, and 001/004 the
        // right product but another vendor.
        assertEquals(Collections.singleton("/dev/bus/usb/001/002"), scanner.getDevices().keySet());

        // The accessory is looked up again on each getAccessories() call, so replacing the
        // attached one changes the count from 0 to 1.
        usb.setAttachedUsbAccessory(new UsbAccessory("Other", "MX-1000", null, "1.0", null, (String) null));
        assertEquals(0, scanner.getAccessories().length);
        usb.setAttachedUsbAccessory(new UsbAccessory("Solvilio", "MX-1000", null, "1.0", null, (String) null));
        assertEquals(1, scanner.getAccessories().length);
    }

    private static UsbDevice device(String name, int vendorId, int productId) {
        // Only name, vendor and product id vary. The device has no configurations, and its only
        // string is version "1.0".
        return new UsbDevice.Builder(name, vendorId, productId, 0, 0, 0, null, null, "1.0",
                new UsbConfiguration[0], null, false, false, false, false, false)
                .build(new IUsbSerialReader.Default());
    }
}
