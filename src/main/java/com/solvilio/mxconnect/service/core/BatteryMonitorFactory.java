/*
 * A Dagger provider that builds a BatteryMonitor from a ServiceModule and four injected providers.
 * get() pulls the context, battery manager, session and notifier from their providers at call
 * time. It hands them to the static provideBatteryMonitor, which leaves construction to the module
 * and rejects a null result.
 */
package com.solvilio.mxconnect.service.core;

import android.content.Context;
import android.os.BatteryManager;

import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class BatteryMonitorFactory implements Provider<BatteryMonitor> {
  private final ServiceModule module;

  private final Provider<Context> contextProvider;

  private final Provider<BatteryManager> batteryManagerProvider;

  private final Provider<DeviceSession> deviceSessionProvider;

  private final Provider<DeviceNotifier> notifierProvider;

  public BatteryMonitorFactory(ServiceModule module, Provider<Context> contextProvider,
      Provider<BatteryManager> batteryManagerProvider,
      Provider<DeviceSession> deviceSessionProvider, Provider<DeviceNotifier> notifierProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
    this.batteryManagerProvider = batteryManagerProvider;
    this.deviceSessionProvider = deviceSessionProvider;
    this.notifierProvider = notifierProvider;
  }

  @Override
  public BatteryMonitor get() {
    // Each get() resolves every provider again and asks the module for a monitor. With the shown
    // ServiceModule, that is a new BatteryMonitor each call, with its own Handler and an empty
    // cache.
    return provideBatteryMonitor(module, contextProvider.get(), batteryManagerProvider.get(), deviceSessionProvider.get(), notifierProvider.get());
  }

  public static BatteryMonitorFactory create(ServiceModule module,
      Provider<Context> contextProvider, Provider<BatteryManager> batteryManagerProvider,
      Provider<DeviceSession> deviceSessionProvider, Provider<DeviceNotifier> notifierProvider) {
    return new BatteryMonitorFactory(module, contextProvider, batteryManagerProvider, deviceSessionProvider, notifierProvider);
  }

  /**
   * Static entry point; the monitor is passed to checkNotNullFromProvides before being returned.
   */
  public static BatteryMonitor provideBatteryMonitor(ServiceModule module, Context context,
      BatteryManager batteryManager, DeviceSession deviceSession, DeviceNotifier notifier) {
    BatteryMonitor monitor = module.createBatteryMonitor(context, batteryManager, deviceSession, notifier);
    // Dagger's check throws NullPointerException if the module returned null, so callers never
    // receive null.
    Preconditions.checkNotNullFromProvides(monitor);
    return monitor;
  }
}
