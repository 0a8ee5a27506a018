/*
 * Provider that asks AppModule for the NotificationManager system service, using a Context taken
 * fresh from the context provider on each get().
 */
package com.solvilio.mxconnect;

import android.app.NotificationManager;
import android.content.Context;

import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class NotificationManagerFactory implements Provider<NotificationManager> {
    private final AppModule module;
    private final Provider<Context> contextProvider;

    public NotificationManagerFactory(AppModule module, Provider<Context> contextProvider) {
        this.module = module;
        this.contextProvider = contextProvider;
    }

    public static NotificationManagerFactory create(AppModule module, Provider<Context> contextProvider) {
        return new NotificationManagerFactory(module, contextProvider);
    }

    public static NotificationManager provideNotificationManager(AppModule instance, Context context) {
        // getSystemService may give null, and the check then throws a NullPointerException, so
        // injected fields are not left null.
        return Preconditions.checkNotNullFromProvides(instance.provideNotificationManager(context));
    }

    @Override
    public NotificationManager get() {
        // No instance is cached here; any scoping is up to whoever holds this provider.
        return provideNotificationManager(module, contextProvider.get());
    }
}
