/*
 * Checks what the system UsbManager lists for the manufacturer's hardware. findDevice matches
 * attached devices by vendor id 0x1447 and a list of product ids, and findAccessory matches
 * accessories by the manufacturer string and an exact model name. isMx1000Present needs both a
 * matching device and an accessory, while isKeyboardPresent accepts either one. hasAnyUsbDevice
 * instead uses the lists already filtered by UsbDeviceScanner. Each lookup asks the system service
 * again, so the result reflects the moment of the call.
 */
package com.solvilio.mxconnect.usb;

import android.content.Context;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import app.log.Log2;

import java.util.HashMap;

public class UsbDeviceDetector {

    /**
     * Matched only by findDevice; 0x80A1 and 0x80A0 are the DM9x00_HID and DM9x00_COM ids in
     * DeviceModel.
     */
    private static final int[] hidProductIds = new int[] {0x80A1};

    private static final int[] comProductIds = new int[] {0x80A0};

    /**
     * These are possible USB 'model' values used for the MX-1000. The model tag is case sensitive.
     */
    private static final String[] keyboardNames = new String[] {"MX-1000 Emulated Keyboard"};

    /**
     * These are possible USB 'model' values used for the MX-1000. The model tag is case sensitive.
     */
    private static final String[] mx1000Names = new String[] {"MX-1000" };

    public static boolean isMx1000Present(Context appContext) {
        UsbDevice usbDevice = findDevice(appContext, comProductIds);
        UsbAccessory usbAccessory = findAccessory(appContext, mx1000Names);

        // Both must be found; a device without the accessory, or the reverse, gives false.
        return usbDevice != null && usbAccessory != null;
    }

    public static boolean hasAnyUsbDevice(UsbDeviceScanner scanner) {
        HashMap<String, UsbDevice> devices = scanner.getDevices();
        UsbAccessory[] accessories = scanner.getAccessories();
        // Uses the scanner's lists, which drop unsupported product ids and other manufacturers, so
        // any supported device or accessory counts.
        return devices.size() > 0 || accessories.length > 0;
    }

    public static boolean isKeyboardPresent(Context appContext) {
        UsbDevice usbDevice = findDevice(appContext, hidProductIds);
        UsbAccessory usbAccessory = findAccessory(appContext, keyboardNames);

        return usbDevice != null || usbAccessory != null;
    }

    /**
     * Returns the first accessory whose manufacturer is "Solvilio" and whose model equals one of
     * names exactly. A missing service or a null accessory list gives null.
     */
    private static UsbAccessory findAccessory(Context appContext, String[] names) {
        UsbManager usbManager = (UsbManager) appContext.getSystemService(Context.USB_SERVICE);

        if (usbManager != null) {
            UsbAccessory[] usbAccessories = usbManager.getAccessoryList();

            if (usbAccessories != null) {
                for (UsbAccessory accessory : usbAccessories) {
                    Log2.debug("USB Accessory: %s", accessory.toString());
                    if ("Solvilio".equals(accessory.getManufacturer())) {
                        for (String name : names) {
                            if (name.equals(accessory.getModel())) {
                                return accessory;
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Returns the first device with vendor id 0x1447 whose product id is in productIds, or null;
     * which one is first follows the map's iteration order.
     */
    private static UsbDevice findDevice(Context appContext, int[] productIds) {
        UsbManager usbManager = (UsbManager) appContext.getSystemService(Context.USB_SERVICE);

        if (usbManager != null) {
            for (UsbDevice device : usbManager.getDeviceList().values()) {
                Log2.debug("USB Device: %s", device.toString());
                // Does the vendor id belong to the manufacturer?
                if (0x1447 == device.getVendorId()) {
                    for (int productId : productIds) {
                        if (productId == device.getProductId()) {
                            return device;
                        }
                    }
                }
            }
        }
        return null;
    }
}
