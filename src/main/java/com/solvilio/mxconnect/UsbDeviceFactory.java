/*
 * Provider that gets a UsbDeviceScanner from SessionTracker and fetches a fresh UsbManager from
 * its provider on each get(). ComponentRoot wraps it in DoubleCheck, so get() runs once per
 * component. A null result from the module becomes a NullPointerException in
 * checkNotNullFromProvides rather than being injected.
 */
package com.solvilio.mxconnect;

import android.hardware.usb.UsbManager;

import com.solvilio.mxconnect.usb.UsbDeviceScanner;

import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class UsbDeviceFactory implements Provider<UsbDeviceScanner> {
  private final SessionTracker module;

  private final Provider<UsbManager> usbManagerProvider;

  public UsbDeviceFactory(SessionTracker module, Provider<UsbManager> usbManagerProvider) {
    this.module = module;
    this.usbManagerProvider = usbManagerProvider;
  }

  public static UsbDeviceFactory create(SessionTracker usbModule,
      Provider<UsbManager> usbManagerProvider) {
    return new UsbDeviceFactory(usbModule, usbManagerProvider);
  }

  public static UsbDeviceScanner provideUsbDeviceScanner(SessionTracker instance,
      UsbManager usbManager) {
    return Preconditions.checkNotNullFromProvides(instance.usbDeviceScanner(usbManager));
  }

  @Override
  public UsbDeviceScanner get() {
    return provideUsbDeviceScanner(module, usbManagerProvider.get());
  }
}
