/*
 * A provider for InstallController that gathers seven dependencies from injected providers and
 * passes them, with a ServiceModule, to the module's createController. get() resolves every
 * provider at call time and delegates to the static provideController, which turns a null from the
 * module into an immediate failure. The BatteryMonitor, DeviceSession and HistoryRecorder it
 * receives come from their own providers. Whether the controller shares those objects with other
 * users therefore depends on those providers.
 */
package com.solvilio.mxconnect.service.core;

import android.content.Context;

import com.solvilio.mxconnect.restrictions.AppConfigSource;
import com.solvilio.mxconnect.transfer.DownloadFactory;

import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class ControllerFactory implements Provider<InstallController> {
  private final ServiceModule module;

  private final Provider<Context> contextProvider;

  private final Provider<DeviceSession> deviceSessionProvider;

  private final Provider<BatteryMonitor> batteryMonitorProvider;

  private final Provider<AppConfigSource> configSourceProvider;

  private final Provider<HistoryRecorder> historyProvider;

  private final Provider<DownloadFactory> downloadFactoryProvider;

  private final Provider<DeviceNotifier> notifierProvider;

  public ControllerFactory(ServiceModule module, Provider<Context> contextProvider,
      Provider<DeviceSession> deviceSessionProvider,
      Provider<BatteryMonitor> batteryMonitorProvider, Provider<AppConfigSource> configSourceProvider,
      Provider<HistoryRecorder> historyProvider,
      Provider<DownloadFactory> downloadFactoryProvider, Provider<DeviceNotifier> notifierProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
    this.deviceSessionProvider = deviceSessionProvider;
    this.batteryMonitorProvider = batteryMonitorProvider;
    this.configSourceProvider = configSourceProvider;
    this.historyProvider = historyProvider;
    this.downloadFactoryProvider = downloadFactoryProvider;
    this.notifierProvider = notifierProvider;
  }

  @Override
  public InstallController get() {
    // Arguments go in the order provideController declares them. The session, monitor and recorder
    // providers are each asked separately, so this factory adds no sharing between them.
    return provideController(module, contextProvider.get(), deviceSessionProvider.get(), batteryMonitorProvider.get(), configSourceProvider.get(), historyProvider.get(), downloadFactoryProvider.get(), notifierProvider.get());
  }

  public static ControllerFactory create(ServiceModule module,
      Provider<Context> contextProvider, Provider<DeviceSession> deviceSessionProvider,
      Provider<BatteryMonitor> batteryMonitorProvider, Provider<AppConfigSource> configSourceProvider,
      Provider<HistoryRecorder> historyProvider,
      Provider<DownloadFactory> downloadFactoryProvider, Provider<DeviceNotifier> notifierProvider) {
    // Only wraps the module and the providers; nothing is resolved until get() is called.
    return new ControllerFactory(module, contextProvider, deviceSessionProvider, batteryMonitorProvider, configSourceProvider, historyProvider, downloadFactoryProvider, notifierProvider);
  }

  /**
   * Static so the same construction can run without a factory instance; the result is passed to
   * Preconditions.checkNotNullFromProvides before being returned.
   */
  public static InstallController provideController(ServiceModule module, Context context,
      DeviceSession deviceSession, BatteryMonitor batteryMonitor, AppConfigSource configSource,
      HistoryRecorder history, DownloadFactory downloadFactory, DeviceNotifier notifier) {
    // The shown ServiceModule adds the context's Resources and a new UriParser before it
    // constructs the controller.
    InstallController controller = module.createController(context, deviceSession, batteryMonitor, configSource, history, downloadFactory, notifier);
    // Throws NullPointerException instead of returning null when the module yields none.
    Preconditions.checkNotNullFromProvides(controller);
    return controller;
  }
}
