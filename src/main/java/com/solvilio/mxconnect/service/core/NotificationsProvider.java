package com.solvilio.mxconnect.service.core;

import android.app.NotificationManager;
import android.content.Context;

import d.a.b_2;

import e.a.a_2;

/**
 * Supplies the DeviceNotifier that ServiceModule builds from a Context and the system
 * NotificationManager.
 */
public final class NotificationsProvider implements a_2<DeviceNotifier> {
    private final ServiceModule module;
    private final a_2<Context> contextProvider;
    private final a_2<NotificationManager> notificationManagerProvider;

    public NotificationsProvider(ServiceModule module, a_2<Context> contextProvider, a_2<NotificationManager> notificationManagerProvider) {
        this.module = module;
        this.contextProvider = contextProvider;
        this.notificationManagerProvider = notificationManagerProvider;
    }

    public static NotificationsProvider create(ServiceModule module, a_2<Context> contextProvider, a_2<NotificationManager> notificationManagerProvider) {
        return new NotificationsProvider(module, contextProvider, notificationManagerProvider);
    }

    /**
     * Static so the notifier can be built straight from dependencies that are already resolved,
     * without creating this class.
     */
    public static DeviceNotifier provide(ServiceModule module, Context context, NotificationManager notificationManager) {
        DeviceNotifier notifier = module.createNotifier(context, notificationManager);
        b_2.c(notifier);
        return notifier;
    }

    @Override
    public DeviceNotifier get() {
        // Nothing here caches the result, so every get() reaches createNotifier and yields a
        // notifier with its own progress builder.
        return provide(module, contextProvider.get(), notificationManagerProvider.get());
    }
}
