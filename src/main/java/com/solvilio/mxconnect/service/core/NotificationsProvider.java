/*
 * Supplies a DeviceNotifier by fetching a Context and a NotificationManager from their providers
 * and passing them to ServiceModule.createNotifier. Nothing is cached in this class; every get
 * call asks the module again.
 */
package com.solvilio.mxconnect.service.core;

import android.app.NotificationManager;
import android.content.Context;

import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class NotificationsProvider implements Provider<DeviceNotifier> {
    private final ServiceModule module;
    private final Provider<Context> contextProvider;
    private final Provider<NotificationManager> notificationManagerProvider;

    public NotificationsProvider(ServiceModule module, Provider<Context> contextProvider, Provider<NotificationManager> notificationManagerProvider) {
        this.module = module;
        this.contextProvider = contextProvider;
        this.notificationManagerProvider = notificationManagerProvider;
    }

    public static NotificationsProvider create(ServiceModule module, Provider<Context> contextProvider, Provider<NotificationManager> notificationManagerProvider) {
        return new NotificationsProvider(module, contextProvider, notificationManagerProvider);
    }

    /**
     * Callable directly with ready dependencies; a null result from createNotifier throws instead
     * of being handed to the caller.
     */
    public static DeviceNotifier provide(ServiceModule module, Context context, NotificationManager notificationManager) {
        DeviceNotifier notifier = module.createNotifier(context, notificationManager);
        Preconditions.checkNotNullFromProvides(notifier);
        return notifier;
    }

    @Override
    public DeviceNotifier get() {
        return provide(module, contextProvider.get(), notificationManagerProvider.get());
    }
}
