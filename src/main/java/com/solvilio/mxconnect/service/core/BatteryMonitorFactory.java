package com.solvilio.mxconnect.service.core;

import android.content.Context;
import android.os.BatteryManager;

import d.a.b_2;

import e.a.a_2;

/**
 * Builds a BatteryMonitor from providers through ServiceModule.createBatteryMonitor.
 */
public final class BatteryMonitorFactory implements a_2<BatteryMonitor> {
  private final ServiceModule module;

  private final a_2<Context> contextProvider;

  private final a_2<BatteryManager> batteryManagerProvider;

  private final a_2<DeviceSession> deviceSessionProvider;

  private final a_2<DeviceNotifier> notifierProvider;

  public BatteryMonitorFactory(ServiceModule module, a_2<Context> contextProvider,
      a_2<BatteryManager> batteryManagerProvider,
      a_2<DeviceSession> deviceSessionProvider, a_2<DeviceNotifier> notifierProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
    this.batteryManagerProvider = batteryManagerProvider;
    this.deviceSessionProvider = deviceSessionProvider;
    this.notifierProvider = notifierProvider;
  }

  @Override
  public BatteryMonitor get() {
    // Each call resolves all providers and builds a new monitor.
    return provideBatteryMonitor(module, contextProvider.get(), batteryManagerProvider.get(), deviceSessionProvider.get(), notifierProvider.get());
  }

  public static BatteryMonitorFactory create(ServiceModule module,
      a_2<Context> contextProvider, a_2<BatteryManager> batteryManagerProvider,
      a_2<DeviceSession> deviceSessionProvider, a_2<DeviceNotifier> notifierProvider) {
    return new BatteryMonitorFactory(module, contextProvider, batteryManagerProvider, deviceSessionProvider, notifierProvider);
  }

  /**
   * Static entry point; the monitor is passed to b_2.c before being returned.
   */
  public static BatteryMonitor provideBatteryMonitor(ServiceModule module, Context context,
      BatteryManager batteryManager, DeviceSession deviceSession, DeviceNotifier notifier) {
    BatteryMonitor monitor = module.createBatteryMonitor(context, batteryManager, deviceSession, notifier);
    b_2.c(monitor);
    return monitor;
  }
}
