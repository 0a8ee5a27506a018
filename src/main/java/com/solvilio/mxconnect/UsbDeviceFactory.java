package com.solvilio.mxconnect;

import android.hardware.usb.UsbManager;

import com.solvilio.mxconnect.usb.UsbDeviceScanner;

public final class UsbDeviceFactory implements e.a.a_2<UsbDeviceScanner> {
  private final SessionTracker module;

  private final e.a.a_2<UsbManager> usbManagerProvider;

  public UsbDeviceFactory(SessionTracker module, e.a.a_2<UsbManager> usbManagerProvider) {
    this.module = module;
    this.usbManagerProvider = usbManagerProvider;
  }

  public static UsbDeviceFactory create(SessionTracker usbModule,
      e.a.a_2<UsbManager> usbManagerProvider) {
    return new UsbDeviceFactory(usbModule, usbManagerProvider);
  }

  /**
   * The result depends on the UsbManager passed in, which the module hands to
   * UsbDeviceScanner.getInstance.
   */
  public static UsbDeviceScanner provideUsbDevice(SessionTracker instance, UsbManager usbManager) {
    return d.a.b_2.c(instance.usbDeviceScanner(usbManager));
  }

  @Override
  public UsbDeviceScanner get() {
    // Asks the UsbManager provider again on every call before going to the module.
    return provideUsbDevice(module, usbManagerProvider.get());
  }
}
