package com.solvilio.mxconnect.service.core;

import d.a.b_2;

import e.a.a_2;

public final class DeviceSessionFactory implements a_2<DeviceSession> {
  private final ServiceModule module;

  public DeviceSessionFactory(ServiceModule module) {
    this.module = module;
  }

  @Override
  public DeviceSession get() {
    // createDeviceSession builds a new DeviceSession on every call.
    return provideDeviceSession(module);
  }

  public static DeviceSessionFactory create(ServiceModule module) {
    return new DeviceSessionFactory(module);
  }

  public static DeviceSession provideDeviceSession(ServiceModule module) {
    DeviceSession session = module.createDeviceSession();
    b_2.c(session);
    return session;
  }
}
