package com.solvilio.mxconnect;

import android.app.NotificationManager;
import android.content.Context;

public final class NotificationManagerFactory implements e.a.a_2<NotificationManager> {
    private final AppModule module;
    private final e.a.a_2<Context> contextProvider;

    public NotificationManagerFactory(AppModule module, e.a.a_2<Context> contextProvider) {
        this.module = module;
        this.contextProvider = contextProvider;
    }

    public static NotificationManagerFactory create(AppModule module, e.a.a_2<Context> contextProvider) {
        return new NotificationManagerFactory(module, contextProvider);
    }

    public static NotificationManager provideNotificationManager(AppModule instance, Context context) {
        return d.a.b_2.c(instance.provideNotificationManager(context));
    }

    @Override
    public NotificationManager get() {
        // The system lookup through the context runs on every call. This factory keeps no manager
        // between calls.
        return provideNotificationManager(module, contextProvider.get());
    }
}
