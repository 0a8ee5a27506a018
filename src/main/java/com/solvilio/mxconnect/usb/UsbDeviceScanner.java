package com.solvilio.mxconnect.usb;

import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * UsbDeviceScanner contains methods to get the attached USB devices and accessories that
 * are known to be supported.
 */
public class UsbDeviceScanner {

    private static volatile UsbDeviceScanner instance;

    private UsbManager usbManager;

    private static String manufacturer = "Solvilio";

    /**
     * Holds every model. fromProductId returns null for an unknown id, and EnumSet.contains(null)
     * is false, so getDevices drops only product ids with no DeviceModel entry.
     */
    private static final EnumSet<DeviceModel> supportedModels = EnumSet.allOf(DeviceModel.class);

    /**
     * Create a new UsbDeviceScanner object.
     * @param usbManager should be a reference obtained from the Android Context as:
     *                   <pre>
     *                     (UsbManager)context.getSystemService(Context.USB_SERVICE)
     *                   </pre>
     */
    private UsbDeviceScanner(final UsbManager usbManager) {
        this.usbManager = usbManager;
    }

    /**
     * Only the first call's UsbManager is kept; later calls return the existing instance and
     * ignore their argument.
     */
    public static UsbDeviceScanner getInstance(final UsbManager usbManager) {
        if (instance == null) {
            instance = new UsbDeviceScanner(usbManager);
        }
        return instance;
    }

    /**
     * Get an array of available accessories. This is the list returned by {@link android.hardware.usb.UsbManager#getAccessoryList()},
     * but any accessories from another manufacturer will be removed from the list.
     * @return an array of available accessories. The array will be empty if no accessories
     * available.
     */
    public UsbAccessory[] getAccessories() {

        UsbAccessory[] allAccessories = usbManager.getAccessoryList();

        ArrayList<UsbAccessory> solvilioAccessories = new ArrayList<>();

        // getAccessoryList may return null; that case yields an empty array.
        if (allAccessories != null) {

            for (UsbAccessory a : allAccessories) {
                // Exact, case-sensitive match. An accessory with a null manufacturer is skipped,
                // not an error.
                if (manufacturer.equals(a.getManufacturer()))
                    solvilioAccessories.add(a);
            }
        }
        UsbAccessory[] acc = new UsbAccessory[solvilioAccessories.size()];
        acc = solvilioAccessories.toArray(acc);
        return acc;
    }

    /**
     * Returns a new map, with UsbManager's keys, of attached devices that have the manufacturer's
     * vendor id and a product id listed in DeviceModel. It is empty if none match.
     */
    public HashMap<String, UsbDevice> getDevices() {

        HashMap<String, UsbDevice> allDevices = usbManager.getDeviceList();

        HashMap<String, UsbDevice> solvilioDevices = new HashMap<>();

        for (Map.Entry<String, UsbDevice> entry : allDevices.entrySet()) {
            // the manufacturer's usb vendor id
            if (entry.getValue().getVendorId() == 0x1447) {
                if (supportedModels.contains(DeviceModel.fromProductId(entry.getValue().getProductId()))) {
                    solvilioDevices.put(entry.getKey(), entry.getValue());
                }
            }
        }

        return solvilioDevices;
    }
}
