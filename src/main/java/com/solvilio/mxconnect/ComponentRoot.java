/*
 * Builds the app's object graph and injects it into the service and two fragments. Builder
 * collects four modules, and build() requires AppModule and creates defaults for the other three.
 * The constructor then runs initialize, which creates one DoubleCheck-wrapped provider per
 * dependency and passes earlier providers into later factories. The inject methods call get() on
 * those providers and write the results into MXConnectService, SettingsFragment or
 * HistoryFragment. Each provider caches its first result, so every inject path and every factory
 * given the same provider share one instance of that dependency for the life of this component.
 */
package com.solvilio.mxconnect;

import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.RestrictionsManager;
import android.hardware.usb.UsbManager;
import android.os.BatteryManager;

import com.solvilio.mxconnect.historyui.HistoryFragment;
import com.solvilio.mxconnect.historyui.HistoryFragmentBinder;
import com.solvilio.mxconnect.provider.BaseDataReader;
import com.solvilio.mxconnect.restrictions.AppConfigSource;
import com.solvilio.mxconnect.service.MXConnectService;
import com.solvilio.mxconnect.service.MXConnectServiceFields;
import com.solvilio.mxconnect.service.core.BatteryMonitor;
import com.solvilio.mxconnect.service.core.BatteryMonitorFactory;
import com.solvilio.mxconnect.service.core.ContentStoreProvider;
import com.solvilio.mxconnect.service.core.ControllerFactory;
import com.solvilio.mxconnect.service.core.DeviceNotifier;
import com.solvilio.mxconnect.service.core.DeviceSession;
import com.solvilio.mxconnect.service.core.DeviceSessionFactory;
import com.solvilio.mxconnect.service.core.HistoryRecorder;
import com.solvilio.mxconnect.service.core.HistoryRecorderFactory;
import com.solvilio.mxconnect.service.core.InstallController;
import com.solvilio.mxconnect.service.core.NotificationsProvider;
import com.solvilio.mxconnect.service.core.ReaderProvider;
import com.solvilio.mxconnect.service.core.ServiceModule;
import com.solvilio.mxconnect.settings.SettingsFragment;
import com.solvilio.mxconnect.settings.SettingsFragmentInjector;
import com.solvilio.mxconnect.transfer.DownloadFactory;
import com.solvilio.mxconnect.transfer.command.DeviceCommand;
import com.solvilio.mxconnect.usb.UsbDeviceScanner;
import com.solvilio.mxconnect.usb.connection.ConnectionManager;
import com.google.gson.Gson;

import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class ComponentRoot implements AppComponent {
  private Provider<Context> contextProvider;

  private Provider<Gson> gsonProvider;

  /**
   * Built by ReaderProvider from the context and Gson providers. Its only consumer is bindService,
   * which sets it as the service's intent store.
   */
  private Provider<DeviceCommand> intentStoreProvider;

  private Provider<DownloadFactory> downloadFactoryProvider;

  private Provider<DeviceSession> deviceSessionProvider;

  private Provider<BatteryManager> batteryProvider;

  private Provider<NotificationManager> notificationProvider;

  private Provider<DeviceNotifier> notifierProvider;

  private Provider<BatteryMonitor> batteryMonitorProvider;

  private Provider<RestrictionsManager> restrictionsProvider;

  private Provider<AppConfigSource> configSourceProvider;

  private Provider<ContentResolver> contentResolverProvider;

  private Provider<BaseDataReader> dataReaderProvider;

  /**
   * Raw Provider whose only consumer is HistoryRecorderFactory in initialize; no inject method
   * reads it directly.
   */
  private Provider historyStoreProvider;

  private Provider<HistoryRecorder> historyRecorderProvider;

  private Provider<InstallController> installControllerProvider;

  private Provider<UsbManager> usbManagerProvider;

  private Provider<UsbDeviceScanner> usbDeviceScannerProvider;

  private Provider<ConnectionManager> connectionManagerProvider;

  /**
   * Callers must call setApplicationModule before build(), because build() throws when AppModule
   * is missing.
   */
  public static Builder builder() {
    return new Builder();
  }

  /**
   * Private, so Builder.build() is the only way to create a component, and the modules it passes
   * here are never null.
   */
  private ComponentRoot(AppModule applicationModule, SessionTracker usbModule,
      ServiceModule serviceModule, RestrictionsModule settingsModule) {

    initialize(applicationModule, usbModule, serviceModule, settingsModule);
  }

  /**
   * Order matters here. Each provider is passed to later factories as the current field value, so
   * it must be assigned before any line that uses it, or that factory receives null. For example,
   * batteryMonitorProvider needs batteryProvider, deviceSessionProvider and notifierProvider, so it
   * comes after all three.
   */
  @SuppressWarnings("unchecked")
  private void initialize(final AppModule applicationModule, final SessionTracker usbModule,
      final ServiceModule serviceModule, final RestrictionsModule settingsModule) {
    // DoubleCheck.provider makes the wrapped factory run only on the first get() and returns that
    // cached object on every later get(). contextProvider comes first because most factories below
    // take it.
    this.contextProvider = DoubleCheck.provider(ContextFactory.create(applicationModule));
    this.gsonProvider = DoubleCheck.provider(GsonFactory.create(applicationModule));
    this.intentStoreProvider = DoubleCheck.provider(
        ReaderProvider.create(serviceModule, contextProvider, gsonProvider));
    this.downloadFactoryProvider = DoubleCheck
        .provider(ConfigFactory.create(applicationModule, contextProvider));
    // Needs only serviceModule, but the cached session is shared by the battery monitor, the
    // install controller and the service.
    this.deviceSessionProvider = DoubleCheck.provider(DeviceSessionFactory.create(serviceModule));
    this.batteryProvider = DoubleCheck
        .provider(BatteryManagerFactory.create(applicationModule, contextProvider));
    this.notificationProvider = DoubleCheck
        .provider(NotificationManagerFactory.create(applicationModule, contextProvider));
    this.notifierProvider = DoubleCheck
        .provider(NotificationsProvider.create(serviceModule, contextProvider, notificationProvider));
    this.batteryMonitorProvider = DoubleCheck
        .provider(BatteryMonitorFactory.create(serviceModule, contextProvider, batteryProvider,
            deviceSessionProvider, notifierProvider));
    this.restrictionsProvider = DoubleCheck
        .provider(RestrictionsManagerFactory.create(applicationModule, contextProvider));
    // The same cached config source is passed to ControllerFactory and to SettingsFragment through
    // bindSettings.
    this.configSourceProvider = DoubleCheck
        .provider(RestrictionsSourceFactory.create(settingsModule, restrictionsProvider));
    this.contentResolverProvider = DoubleCheck
        .provider(ContentResolverFactory.create(applicationModule, contextProvider));
    // dataReaderProvider and historyStoreProvider both read through the same cached
    // ContentResolver and Gson, and both feed HistoryRecorderFactory.
    this.dataReaderProvider = DoubleCheck
        .provider(RepositoryFactory.create(applicationModule, contentResolverProvider, gsonProvider));
    this.historyStoreProvider = DoubleCheck
        .provider(ContentStoreProvider.create(serviceModule, contentResolverProvider, gsonProvider));
    this.historyRecorderProvider = DoubleCheck
        .provider(HistoryRecorderFactory
            .create(serviceModule, gsonProvider, dataReaderProvider, historyStoreProvider));
    // Takes the most inputs of any factory, so it must stay below batteryMonitorProvider,
    // configSourceProvider, historyRecorderProvider, downloadFactoryProvider and notifierProvider.
    this.installControllerProvider = DoubleCheck
        .provider(ControllerFactory.create(serviceModule, contextProvider, deviceSessionProvider,
            batteryMonitorProvider, configSourceProvider, historyRecorderProvider,
            downloadFactoryProvider, notifierProvider));
    // No service-core factory takes the USB providers, so they can come last; usbManagerProvider
    // must still precede usbDeviceScannerProvider, which takes it.
    this.usbManagerProvider = DoubleCheck
        .provider(UsbManagerFactory.create(applicationModule, contextProvider));
    this.usbDeviceScannerProvider = DoubleCheck
        .provider(UsbDeviceFactory.create(usbModule, usbManagerProvider));
    // Needs no other provider; it asks SessionTracker for ConnectionManager.getInstance() and
    // caches that result.
    this.connectionManagerProvider = DoubleCheck.provider(UsbHandleFactory.create(usbModule));
  }

  @Override
  public void injectService(MXConnectService mXConnectService) {
    bindService(mXConnectService);
  }

  @Override
  public void injectSettings(SettingsFragment settingsFragment) {
    bindSettings(settingsFragment);
  }

  /**
   * Delegates to bindHistory, which gives the history fragment only the dataReaderProvider reader.
   */
  @Override
  public void injectRepository(HistoryFragment historyFragment) {
    bindHistory(historyFragment);
  }

  /**
   * Returns the instance it was given; injectRepository ignores the return value.
   */
  private HistoryFragment bindHistory(HistoryFragment instance) {
    HistoryFragmentBinder.bindDataSource(instance, dataReaderProvider.get());
    return instance;
  }

  /**
   * Sets ten service fields from whatever each get() returns at this moment.
   */
  private MXConnectService bindService(MXConnectService instance) {
    // Whichever get() runs first creates that object. The controller and the service receive their
    // notifier, device session and battery monitor from the same providers, so they hold the same
    // instances.
    MXConnectServiceFields.setIntentStore(instance, intentStoreProvider.get());
    MXConnectServiceFields.setDownloadFactory(instance, downloadFactoryProvider.get());
    MXConnectServiceFields.setInstallController(instance, installControllerProvider.get());
    MXConnectServiceFields.setHistoryRecorder(instance, historyRecorderProvider.get());
    MXConnectServiceFields.setNotifier(instance, notifierProvider.get());
    MXConnectServiceFields.setUsbManager(instance, usbManagerProvider.get());
    MXConnectServiceFields.setUsbDeviceLister(instance, usbDeviceScannerProvider.get());
    MXConnectServiceFields.setReaderConnection(instance, connectionManagerProvider.get());
    MXConnectServiceFields.setDeviceSession(instance, deviceSessionProvider.get());
    MXConnectServiceFields.setBatteryMonitor(instance, batteryMonitorProvider.get());
    return instance;
  }

  /**
   * dataReaderProvider is shared with the history fragment through bindHistory.
   */
  private SettingsFragment bindSettings(SettingsFragment instance) {
    SettingsFragmentInjector.injectDataReader(instance, dataReaderProvider.get());
    SettingsFragmentInjector.injectConfigSource(instance, configSourceProvider.get());
    return instance;
  }

  /**
   * Holds the four modules until build(); every setter returns the builder so calls can be
   * chained.
   */
  public static final class Builder {
    private AppModule applicationModule;

    private SessionTracker usbModule;

    private ServiceModule serviceModule;

    private RestrictionsModule settingsModule;

    private Builder() {
    }

    /**
     * Only AppModule is required: checkBuilderRequirement throws if setApplicationModule was never
     * called. The other three modules are replaced by new default instances when unset, so their
     * setters are needed only to supply a custom module.
     */
    public AppComponent build() {
      Preconditions.checkBuilderRequirement(applicationModule, AppModule.class);
      if (usbModule == null) {
        this.usbModule = new SessionTracker();
      }
      if (serviceModule == null) {
        this.serviceModule = new ServiceModule();
      }
      if (settingsModule == null) {
        this.settingsModule = new RestrictionsModule();
      }
      return new ComponentRoot(applicationModule, usbModule, serviceModule, settingsModule);
    }

    /**
     * The setter rejects null at once through checkNotNull, so the null checks in build() only
     * catch modules that were never set.
     */
    public Builder setUsbModule(SessionTracker usbModule) {
      this.usbModule = Preconditions.checkNotNull(usbModule);
      return this;
    }

    public Builder setApplicationModule(AppModule applicationModule) {
      this.applicationModule = Preconditions.checkNotNull(applicationModule);
      return this;
    }

    public Builder setServiceModule(ServiceModule serviceModule) {
      this.serviceModule = Preconditions.checkNotNull(serviceModule);
      return this;
    }

    public Builder setSettingsModule(RestrictionsModule settingsModule) {
      this.settingsModule = Preconditions.checkNotNull(settingsModule);
      return this;
    }
  }
}
