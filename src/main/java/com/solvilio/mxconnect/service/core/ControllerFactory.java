package com.solvilio.mxconnect.service.core;

import android.content.Context;

import com.solvilio.mxconnect.restrictions.AppConfigSource;
import com.solvilio.mxconnect.transfer.DownloadFactory;

import d.a.b_2;

import e.a.a_2;

/**
 * Builds an InstallController by resolving each provider and passing the results to
 * ServiceModule.createController.
 */
public final class ControllerFactory implements a_2<InstallController> {
  private final ServiceModule module;

  private final a_2<Context> contextProvider;

  private final a_2<DeviceSession> deviceSessionProvider;

  private final a_2<BatteryMonitor> batteryMonitorProvider;

  private final a_2<AppConfigSource> eventProvider;

  private final a_2<HistoryRecorder> historyProvider;

  private final a_2<DownloadFactory> repositoryProvider;

  private final a_2<DeviceNotifier> notifierProvider;

  public ControllerFactory(ServiceModule module, a_2<Context> contextProvider,
      a_2<DeviceSession> deviceSessionProvider,
      a_2<BatteryMonitor> batteryMonitorProvider, a_2<AppConfigSource> eventProvider,
      a_2<HistoryRecorder> historyProvider,
      a_2<DownloadFactory> repositoryProvider, a_2<DeviceNotifier> notifierProvider) {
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
      a_2<Context> contextProvider, a_2<DeviceSession> deviceSessionProvider,
      a_2<BatteryMonitor> batteryMonitorProvider, a_2<AppConfigSource> eventProvider,
      a_2<HistoryRecorder> historyProvider,
      a_2<DownloadFactory> repositoryProvider, a_2<DeviceNotifier> notifierProvider) {
    return new ControllerFactory(module, contextProvider, deviceSessionProvider, batteryMonitorProvider, eventProvider, historyProvider, repositoryProvider, notifierProvider);
  }

  /**
   * Static so the same construction can run without a factory instance; the result is passed to
   * b_2.c before being returned.
   */
  public static InstallController provideController(ServiceModule module, Context context,
      DeviceSession deviceSession, BatteryMonitor batteries, AppConfigSource events,
      HistoryRecorder history, DownloadFactory repository, DeviceNotifier notifier) {
    InstallController controller = module.createController(context, deviceSession, batteries, events, history, repository, notifier);
    b_2.c(controller);
    return controller;
  }
}
