/*
 * A provider that asks the ServiceModule for a DeviceSession on every get() and fails with
 * NullPointerException if the module returns null. With the shown module, each call builds a new
 * session with its own handlers.
 */
package com.solvilio.mxconnect.service.core;

import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class DeviceSessionFactory implements Provider<DeviceSession> {
  private final ServiceModule module;

  public DeviceSessionFactory(ServiceModule module) {
    this.module = module;
  }

  @Override
  public DeviceSession get() {
    return provideDeviceSession(module);
  }

  public static DeviceSessionFactory create(ServiceModule module) {
    return new DeviceSessionFactory(module);
  }

  public static DeviceSession provideDeviceSession(ServiceModule module) {
    DeviceSession session = module.createDeviceSession();
    Preconditions.checkNotNullFromProvides(session);
    return session;
  }
}
