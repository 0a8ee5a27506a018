package com.solvilio.mxconnect.service.core;

import android.content.Context;

import com.solvilio.mxconnect.restrictions.AppConfigSource;
import com.solvilio.mxconnect.transfer.DownloadFactory;

import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * Builds an InstallController by resolving each provider and passing the results to
 * ServiceModule.createController.
 */
public final class ControllerFactory implements Provider<InstallController> {
  private final ServiceModule module;

  private final Provider<Context> contextProvider;

  private final Provider<DeviceSession> deviceSessionProvider;

  private final Provider<BatteryMonitor> batteryMonitorProvider;

  private final Provider<AppConfigSource> eventProvider;

  private final Provider<HistoryRecorder> historyProvider;

  private final Provider<DownloadFactory> repositoryProvider;

  private final Provider<DeviceNotifier> notifierProvider;

  public ControllerFactory(ServiceModule module, Provider<Context> contextProvider,
      Provider<DeviceSession> deviceSessionProvider,
      Provider<BatteryMonitor> batteryMonitorProvider, Provider<AppConfigSource> eventProvider,
      Provider<HistoryRecorder> historyProvider,
      Provider<DownloadFactory> repositoryProvider, Provider<DeviceNotifier> notifierProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
    this.deviceSessionProvider = deviceSessionProvider;
    this.batteryMonitorProvider = batteryMonitorProvider;
    this.eventProvider = eventProvider;
    this.historyProvider = historyProvider;
    this.repositoryProvider = repositoryProvider;
    this.notifierProvider = notifierProvider;
  }

  @Override
  public InstallController get() {
    // Every provider is resolved on every call, and createController builds a new
    // InstallController each time.
    return provideController(module, contextProvider.get(), deviceSessionProvider.get(), batteryMonitorProvider.get(), eventProvider.get(), historyProvider.get(), repositoryProvider.get(), notifierProvider.get());
  }

  public static ControllerFactory create(ServiceModule module,
      Provider<Context> contextProvider, Provider<DeviceSession> deviceSessionProvider,
      Provider<BatteryMonitor> batteryMonitorProvider, Provider<AppConfigSource> eventProvider,
      Provider<HistoryRecorder> historyProvider,
      Provider<DownloadFactory> repositoryProvider, Provider<DeviceNotifier> notifierProvider) {
    return new ControllerFactory(module, contextProvider, deviceSessionProvider, batteryMonitorProvider, eventProvider, historyProvider, repositoryProvider, notifierProvider);
  }

  /**
   * Static so the same construction can run without a factory instance; the result is passed to
   * Preconditions.checkNotNullFromProvides before being returned.
   */
  public static InstallController provideController(ServiceModule module, Context context,
      DeviceSession deviceSession, BatteryMonitor batteries, AppConfigSource events,
      HistoryRecorder history, DownloadFactory repository, DeviceNotifier notifier) {
    InstallController controller = module.createController(context, deviceSession, batteries, events, history, repository, notifier);
    Preconditions.checkNotNullFromProvides(controller);
    return controller;
  }
}
