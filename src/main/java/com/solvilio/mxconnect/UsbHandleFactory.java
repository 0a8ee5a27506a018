/*
 * Provider that asks SessionTracker for the ConnectionManager on every get().
 * checkNotNullFromProvides turns a null result into a NullPointerException instead of returning
 * null.
 */
package com.solvilio.mxconnect;

import com.solvilio.mxconnect.usb.connection.ConnectionManager;

import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class UsbHandleFactory implements Provider<ConnectionManager> {
  private final SessionTracker module;

  public UsbHandleFactory(SessionTracker module) {
    this.module = module;
  }

  public static UsbHandleFactory create(SessionTracker usbModule) {
    return new UsbHandleFactory(usbModule);
  }

  public static ConnectionManager provideConnectionManager(SessionTracker instance) {
    return Preconditions.checkNotNullFromProvides(instance.connectionManager());
  }

  @Override
  public ConnectionManager get() {
    return provideConnectionManager(module);
  }
}
